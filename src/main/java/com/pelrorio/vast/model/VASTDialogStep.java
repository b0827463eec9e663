/*
 * A node of a dialog tree: each step carries its VASTValues, a response URL and transitions that
 * may lead to further steps. getTransition picks the outgoing transition for an input, and
 * getDialogStep searches the whole tree by id. Parceling nests recursively, since each transition
 * writes its own target step.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class VASTDialogStep implements Parcelable {

    public final String id;
    public final VASTValues values;
    public final List<VASTDialogTransition> transitions;
    public final String responseUrl;

    public static final Creator<VASTDialogStep> CREATOR = new Creator<VASTDialogStep>() {
        @Override
        public VASTDialogStep createFromParcel(Parcel in) {
            return new VASTDialogStep(in);
        }

        @Override
        public VASTDialogStep[] newArray(int size) {
            return new VASTDialogStep[size];
        }
    };

    public VASTDialogStep(String id, VASTValues values, List<VASTDialogTransition> transitions, String responseUrl) {
        this.id = id;
        this.values = values;
        this.transitions = transitions;
        this.responseUrl = responseUrl;
    }

    public VASTDialogStep(Parcel in) {
        id = in.readString();
        values = in.readParcelable(VASTValues.class.getClassLoader());
        // readList returns null for a zero count, so an empty transition list comes back as null;
        // hasTransitions treats both alike.
        transitions = VASTDialogTransition.readList(in);
        responseUrl = in.readString();
    }

    @Override
    public String toString() {
        int size = transitions == null ? 0 : transitions.size();
        return id + "; " + size + "; " + values.toString() + "; " + responseUrl;
    }

    public boolean hasTransitions() {
        return (transitions != null) && (transitions.size() > 0);
    }

    /**
     * Returns the first transition in list order whose action equals measure ignoring case, or
     * whose expressions contain it; otherwise null. With expressions "Yes, Sure", the measure
     * "sure" matches.
     */
    public VASTDialogTransition getTransition(String measure) {

        if (!hasTransitions()) {
            return null;
        }

        for(VASTDialogTransition transition : transitions) {
            if(transition.matchAction(measure) || transition.matchExpression(measure)) {
                return transition;
            }
        }

        return null;
    }

    /**
     * Depth-first, pre-order search: the step itself is checked first, then each transition's
     * subtree in list order. The first step whose id matches ignoring case wins.
     */
    public static VASTDialogStep getDialogStep(VASTDialogStep dialog, String id) {
        if(dialog.id.equalsIgnoreCase(id)) {
            return dialog;
        }

        if(!dialog.hasTransitions()) {
            return null;
        }

        for(VASTDialogTransition trans : dialog.transitions ) {
            // A transition without a step leads nowhere; the search goes on with the later ones.
            if(trans.step == null) {
                continue;
            }
            VASTDialogStep step = getDialogStep(trans.step,id);
            if(step != null) {
                return step;
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(values, 0);
        VASTDialogTransition.writeList(dest, transitions);
        dest.writeString(responseUrl);
    }

}
