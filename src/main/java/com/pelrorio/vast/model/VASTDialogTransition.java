/*
 * One edge of the dialog tree: an action name, a priority, text expressions to match input against
 * and an optional target step. Its parcel form is action, priority, a presence byte, the step only
 * when present, then expressions. readList and writeList frame a whole list as a count followed by
 * each transition.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VASTDialogTransition implements Parcelable {

    public static final Creator<VASTDialogTransition> CREATOR = new Creator<VASTDialogTransition>() {
        @Override
        public VASTDialogTransition createFromParcel(Parcel in) {
            return new VASTDialogTransition(in);
        }

        @Override
        public VASTDialogTransition[] newArray(int size) {
            return new VASTDialogTransition[size];
        }
    };

    public final String action;
    public final Integer priority;
    public final VASTDialogStep step;
    public final String expressions;

    public VASTDialogTransition(String action, Integer priority, VASTDialogStep step, String expressions) {
        this.action = action;
        this.priority = priority;
        this.step = step;
        this.expressions = expressions;
    }

    /**
     * Priority defaults to 0 when not given.
     */
    public VASTDialogTransition(String action, VASTDialogStep step, String expressions) {
        this(action, 0, step, expressions);
    }

    public VASTDialogTransition(Parcel in) {
        action = in.readString();
        priority = in.readInt();
        // The byte written before the step tells whether a step follows; without it a null step
        // could not be told apart on reading.
        if (in.readByte()>0) {
            step = in.readParcelable(VASTDialogStep.class.getClassLoader());
        } else {
            step = null;
        }
        expressions = in.readString();
    }

    @Override
    public String toString() {
        int size = step == null ? 0 : 1;
        return action + "; " + priority + "; " + size + ";" + expressions;
    }

    public boolean matchAction(String measure) {
        return (action != null && action.equalsIgnoreCase(measure));
    }

    public boolean matchExpression(String measure) {
        // Case-insensitive substring test, so expressions "yes,sure" match "sure" and also just
        // "s".
        return (expressions!=null && expressions.toLowerCase().contains(measure.toLowerCase()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeInt(priority);

        byte canWrite = (byte) (step == null ? 0 : 1);
        dest.writeByte(canWrite);
        if (canWrite>0) {
            dest.writeParcelable(step, 0);
        }

        dest.writeString(expressions);
    }

    /**
     * A count of 0 returns null rather than an empty list, so both null and empty lists round-trip
     * to null.
     */
    public static List<VASTDialogTransition> readList(Parcel in) {

        Integer count = in.readInt();
        if (count == 0) {
            return null;
        }

        List<VASTDialogTransition> transitions = new ArrayList<>();
        for(Integer i =0;i<count;i++) {
            VASTDialogTransition transition = in.readParcelable(VASTDialogTransition.class.getClassLoader());
            transitions.add(transition);
        }

        return transitions;
    }

    public static void writeList(Parcel dest, List<VASTDialogTransition> transitions) {
        // Null and empty lists both write a count of 0 and nothing else.
        Integer count = transitions == null ? 0 : transitions.size();
        dest.writeInt(count);

        if (count == 0) {
            return;
        }

        for(VASTDialogTransition trans : transitions) {
            dest.writeParcelable(trans,0);
        }
    }
}
