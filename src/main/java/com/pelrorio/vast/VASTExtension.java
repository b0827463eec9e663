/*
 * Holds an extension's type attribute and text, built either from a DOM node or from a Parcel.
 * Only the version, type and value go into the parcel, so node is null after unparcelling.
 */
package com.pelrorio.vast;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;

public class VASTExtension implements Parcelable {
    public final String type;
    public final String value;
    public final Node node;
    protected int version = 0;

    public VASTExtension(final Parcel parcel) {
        // The read order here must match the write order in writeToParcel.
        version = parcel.readInt();
        type = parcel.readString();
        value = parcel.readString();
        node = null;
    }

    public VASTExtension(final Node node){
        // If the node has no type attribute, getNamedItem returns null and this line throws.
        this.type = node.getAttributes().getNamedItem("type").getNodeValue();
        this.value = VASTParser.getTextContent(node);
        this.node = node;
    }

    @Override
    public int describeContents(){
        return version;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(0);
        parcel.writeString(this.type);
        parcel.writeString(this.value);
    }

    public static Parcelable.Creator<VASTExtension> CREATOR = new Parcelable.Creator<VASTExtension>() {
        public VASTExtension createFromParcel(Parcel parcel) {
            return new VASTExtension(parcel);
        }

        public VASTExtension[] newArray(int size) {
            return new VASTExtension[size];
        }
    };
}
