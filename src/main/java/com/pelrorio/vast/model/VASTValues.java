/*
 * Describes what a dialog step delivers: an action, a type, a priority and an array of typed
 * Values. Each Value carries a type string; calendar, media and tracking types map to
 * CalendarValue, MediaValue and TrackingValue, and any other type maps to TextValue. parseValue
 * builds a Value from an XML node through VASTParser. writeValues and readValues parcel the array
 * as a count followed by each value's type string and its Parcelable form. isIntent, isRepeat and
 * the media helpers scan the array by type or class.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorio.vast.VASTParser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VASTValues implements Parcelable {
    public static final String ACTION_UNKNOWN = "unknown";
    public static final String ACTION_POSITIVE = "positive";
    public static final String ACTION_NEGATIVE = "negative";
    public static final String ACTION_SWEARING = "swearing";
    public static final String ACTION_SILENCE = "silence";
    public static final String ACTION_SKIP = "skip";
    public static final String ACTION_ERROR = "error";
    public static final String ACTION_EGG = "egg";
    public static final String SENDER_BUTTON = "button";
    public static final String SENDER_BANNER = "banner";
    public static final String TYPE_VOICE_MOBILE = "voice_mobile";
    public static final String TYPE_DIALOG_VIDEO = "dialog_video";

    /**
     * Value type tags: tracking, calendar and media select the Value subclass in parseValue,
     * readValues and writeValues, while phone, phone+text, link and repeat are only checked by
     * isIntent and isRepeat.
     */
    public static final String TRACKING = "tracking_events";
    public static final String AUDIO = "audio";
    public static final String CALENDAR = "calendar";
    public static final String PHONE = "phone";
    public static final String SMS = "phone+text";
    public static final String MEDIA = "media";
    public static final String LINK = "link";
    public static final String REPEAT = "repeat";

    public final String action;
    public final String type;
    public final int priority;
    /**
     * Each element's type decides how writeValues casts it, so an element typed calendar, tracking
     * or media must be the matching subclass, and any other must be a TextValue.
     */
    public final Value[] values;


    /**
     * Base holder pairing a type tag with a value; toString returns only the type, so
     * VASTValues.toString lists types, not contents.
     */
    public static class Value<T> {
        public final String type;
        public final T value;

        public Value(String type, T value) {
            this.type = type;
            this.value = value;
        }

        public String toString() {
            return type;
        }

    }

    public static class TextValue extends Value<String> implements Parcelable {
        public static Parcelable.Creator<TextValue> CREATOR = new Parcelable.Creator<TextValue>() {
            public TextValue createFromParcel(Parcel in) {
                return new TextValue(in);
            }

            public TextValue[] newArray(int size) {
                return new TextValue[size];
            }
        };

        public TextValue(String type, String value) {
            super(type, value);
        }

        public TextValue(Parcel in) {
            // Java evaluates arguments left to right, so type is read before value, matching
            // writeToParcel.
            this(in.readString(), in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static class MediaValue extends Value<List<VASTMedia>> implements Parcelable {
        public static Parcelable.Creator<MediaValue> CREATOR = new Parcelable.Creator<MediaValue>() {
            public MediaValue createFromParcel(Parcel in) {
                return new MediaValue(in);
            }

            public MediaValue[] newArray(int size) {
                return new MediaValue[size];
            }
        };
        public final int duration;

        public MediaValue(List<VASTMedia> value, int duration) {
            // The type is always media, which is what readValues and writeValues switch on.
            super(MEDIA, value);
            this.duration = duration;
        }

        public MediaValue(Parcel in) {
            // The list is read before the duration, mirroring writeToParcel. intOrMinus maps a
            // stored 0 to -1, so a duration of 0 comes back as -1, while other values, -1
            // included, return unchanged.
            this(in.readArrayList(VASTMedia.class.getClassLoader()), intOrMinus(in.readInt()));
        }

        private static Integer intOrMinus(int val) {
            if (val == 0) return -1;
            return val;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(value);
            dest.writeInt(duration);
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    public static class TrackingValue extends Value<List<VASTTrackingEvent>> implements Parcelable {
        public static Parcelable.Creator<TrackingValue> CREATOR = new Parcelable.Creator<TrackingValue>() {
            public TrackingValue createFromParcel(Parcel in) {
                return new TrackingValue(in);
            }

            public TrackingValue[] newArray(int size) {
                return new TrackingValue[size];
            }
        };

        public TrackingValue(List<VASTTrackingEvent> value) {
            // The type is always tracking_events.
            super(TRACKING, value);
        }

        public TrackingValue(Parcel in) {
            this(in.readArrayList(VASTTrackingEvent.class.getClassLoader()));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    public static class CalendarValue extends Value<VASTCalendar> implements Parcelable {
        public static Parcelable.Creator<CalendarValue> CREATOR = new Parcelable.Creator<CalendarValue>() {
            public CalendarValue createFromParcel(Parcel in) {
                return new CalendarValue(in);
            }

            public CalendarValue[] newArray(int size) {
                return new CalendarValue[size];
            }
        };

        public CalendarValue(VASTCalendar value) {
            super(CALENDAR, value);
        }

        public CalendarValue(Parcel in) {
            this((VASTCalendar) in.readParcelable(VASTCalendar.class.getClassLoader()));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(value, 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Reads action, type and priority, then the values, in the order writeToParcel writes them.
     */
    public VASTValues(Parcel source) {
        this.action = source.readString();
        this.type = source.readString();
        this.priority = source.readInt();
        this.values = readValues(source).toArray(new Value[0]);
    }

    public VASTValues(String action, String type, Value[] values, int priority) {
        this.action = action;
        this.type = type;
        this.values = values;
        this.priority = priority;
    }

    /**
     * True when any value is typed phone, phone+text or link; values of other types are ignored,
     * and an empty array gives false.
     */
    public boolean isIntent() {
        for (Value val:values) {
            switch (val.type) {
                case PHONE:
                case SMS:
                case LINK:
                    return true;
            }
        }
        return false;
    }

    /**
     * True when any value is typed repeat; an empty array gives false.
     */
    public boolean isRepeat() {
        for (Value val:values) {
            switch(val.type) {
                case VASTValues.REPEAT:
                    return true;
            }
        }
        return false;
    }

    public String toString() {
        String str = "";
        for (Value val : values) {
            str = str + val.toString() + " ";
        }
        return String.format("%s; %s; %s",action,type,str);
    }

    /**
     * Returns the duration of the first MediaValue in array order, or -1 when there is none. For
     * [text, media with duration 30, media with duration 10] it returns 30.
     */
    public static int getDurationFromMediaValue(Value[] values) {
        for(Value val: values) {
            if(val instanceof VASTValues.MediaValue) {
                return ((VASTValues.MediaValue) val).duration;
            }
        }
        return -1;
    }

    /**
     * Joins the media lists of every MediaValue in array order into a new list, which is empty
     * when there is none.
     */
    public static List<VASTMedia> getMediaValue(Value[] values) {
        List<VASTMedia> result = new ArrayList<VASTMedia>();
        for(Value val: values) {
            if (val instanceof VASTValues.MediaValue) {
                result.addAll(((VASTValues.MediaValue)val).value);
            }
        }

        return result;
    }

    /**
     * Picks the Value subclass from the node's type attribute, which must be present. Tracking
     * reads events, calendar reads a calendar, media reads a duration and then the media list, and
     * any other type becomes a TextValue holding the node's text. Each extraction gets a fresh
     * XPath from XPathFactory.
     */
    public static Value parseValue(Node item) throws XPathExpressionException {
        NamedNodeMap itemAttr = item.getAttributes();
        final String type = itemAttr.getNamedItem("type").getNodeValue();
        switch (type) {
            case TRACKING:
                return new TrackingValue(VASTParser.extractEvents(XPathFactory.newInstance().newXPath(), item));
            case CALENDAR:
                return new CalendarValue(VASTParser.extractCalendar(XPathFactory.newInstance().newXPath(), item));
            case MEDIA:
                int duration = VASTParser.extractDuration(XPathFactory.newInstance().newXPath(), item);
                return new VASTValues.MediaValue(VASTParser.extractMedias(XPathFactory.newInstance().newXPath(), item),duration);
            default:
                return new TextValue(type, VASTParser.getTextContent(item));
        }
    }

    /**
     * Mirrors writeValues: reads a count, then for each entry the type string and the Parcelable
     * written after it; a count of 0 gives an empty list.
     */
    public static List<Value> readValues(Parcel parcel) {

        List<Value> result = new ArrayList<Value>();
        Integer size = parcel.readInt();
        if (size==0) return result;
        for(Integer i=0;i<size;i++) {
            String type = parcel.readString();
            Value obj;
            // The switch only picks the class loader handed to readParcelable; which class is
            // created comes from the parcel data that writeParcelable stored.
            switch (type) {
                case CALENDAR:
                    obj = (Value) parcel.readParcelable(CalendarValue.class.getClassLoader());
                    break;
                case TRACKING:
                    obj = (Value) parcel.readParcelable(TrackingValue.class.getClassLoader());
                    break;
                case MEDIA:
                    obj = (Value) parcel.readParcelable(MediaValue.class.getClassLoader());
                    break;
                default:
                    obj = (Value) parcel.readParcelable(TextValue.class.getClassLoader());
            }
            // Null results are left out, so the list, and the array built from it, can hold fewer
            // entries than the count.
            if (obj!=null)
                result.add(obj);
        }
        return result;
    }

    public static void writeValues(Parcel parcel,Value[] values) {

        // A null array is written as count 0, so it reads back as an empty array rather than null.
        Integer size = values != null ? values.length : 0;
        parcel.writeInt(size);
        if (size==0) return;
        for(Value v: values) {
            // The type string precedes each parcelable so readValues can choose a class loader
            // before reading it.
            parcel.writeString(v.type);

            switch (v.type) {
                case CALENDAR:
                    parcel.writeParcelable(((CalendarValue)v),0);
                    break;
                case TRACKING:
                    parcel.writeParcelable(((TrackingValue)v),0);
                    break;
                case MEDIA:
                    parcel.writeParcelable(((MediaValue)v),0);
                    break;
                default:
                    // Any type not listed is cast to TextValue, so an element of another class
                    // with such a type throws ClassCastException here.
                    parcel.writeParcelable(((TextValue)v),0);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(action);
        dest.writeString(type);
        dest.writeInt(priority);
        // Values go last, after action, type and priority, matching the Parcel constructor.
        writeValues(dest,values);
    }

    public final static Creator<VASTValues> CREATOR = new Creator<VASTValues>() {

        public VASTValues createFromParcel(Parcel source) {
            return new VASTValues(source);
        }

        public VASTValues[] newArray(int size) {
            return new VASTValues[size];
        }
    };

    public static final boolean isVideo(String type) {
        // Case-insensitive equality with dialog_video, so "Dialog_Video" gives true and "video"
        // gives false.
        return (type.toLowerCase().compareTo(TYPE_DIALOG_VIDEO) == 0);
    }
}
