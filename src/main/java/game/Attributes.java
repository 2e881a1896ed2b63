/*
 * Bundles float, int, string and flag values with an optional owning EntityData, and moves them
 * between objects and a ByteStream. writeAttributes and readAttributes form one untagged format,
 * so both must keep the same field order and widths. The owner travels as its slotP number and is
 * turned back into an entity through EntityData.lookup.
 */
package game;

import app.io.ByteStream;

class Attributes {
    /**
     * ownerIndex -1 together with owner null is the no-owner state. fontName, textureName and
     * phase are left as they are.
     */
    public void reset() {
        scale = 0.0f;
        ratioB = 0.0f;
        ratioC = 0.0f;
        ratioD = 0.0f;
        stateA = 0;
        stateB = 0;
        stateC = 0;
        stateD = 0;
        stateE = 0;
        stateF = 0;
        ownerIndex = -1;
        owner = null;
        weightA = 0.0f;
        weightB = 0.0f;
        bold = false;
        italic = false;
        underline = false;
    }

    /**
     * The booleans go onto the stream as bold, underline, italic, which is not their declaration
     * order. readAttributes reads them in this same order.
     */
    public void writeAttributes(final ByteStream byteStream) {
        byteStream.writeFloat(scale);
        byteStream.writeFloat(ratioB);
        byteStream.writeFloat(ratioC);
        byteStream.writeFloat(ratioD);
        byteStream.writeShort(stateA);
        byteStream.writeShort(stateB);
        byteStream.writeShort(stateC);
        byteStream.writeShort(stateD);
        byteStream.writeShort(stateE);
        byteStream.writeString(fontName);
        byteStream.writeString(textureName);
        byteStream.writeShort(ownerIndex);
        // A missing owner is written as -1, and the reader passes that value on to
        // EntityData.lookup.
        byteStream.writeShort((owner != null) ? owner.slotP : -1);
        byteStream.writeFloat(weightA);
        byteStream.writeByte(stateF);
        byteStream.writeFloat(weightB);
        byteStream.writeBool(bold);
        byteStream.writeBool(underline);
        byteStream.writeBool(italic);
    }

    /**
     * Takes the values held in owner.transform but links this object to owner itself. fontName,
     * textureName and ownerIndex are not copied.
     */
    public void copyFrom(final EntityData owner) {
        final Attributes transform = owner.transform;
        scale = transform.scale;
        ratioB = transform.ratioB;
        ratioC = transform.ratioC;
        ratioD = transform.ratioD;
        stateA = transform.stateA;
        stateB = transform.stateB;
        stateC = transform.stateC;
        stateD = transform.stateD;
        stateE = transform.stateE;
        this.owner = owner;
        weightA = transform.weightA;
        stateF = transform.stateF;
        weightB = transform.weightB;
        bold = transform.bold;
        italic = transform.italic;
        underline = transform.underline;
    }

    public void readAttributes(final ByteStream byteStream) {
        scale = byteStream.readFloat();
        ratioB = byteStream.readFloat();
        ratioC = byteStream.readFloat();
        ratioD = byteStream.readFloat();
        stateA = byteStream.readShort();
        stateB = byteStream.readShort();
        stateC = byteStream.readShort();
        stateD = byteStream.readShort();
        stateE = byteStream.readShort();
        fontName = byteStream.readString();
        textureName = byteStream.readString();
        ownerIndex = byteStream.readShort();
        owner = EntityData.lookup(byteStream.readShort());
        weightA = byteStream.readFloat();
        // stateF is a single byte on the stream and is read back unsigned.
        stateF = byteStream.readUnsignedByte();
        weightB = byteStream.readFloat();
        bold = byteStream.readBool();
        underline = byteStream.readBool();
        italic = byteStream.readBool();
    }

    float scale;
    float ratioB;
    float ratioC;
    float ratioD;
    int stateA;
    int stateB;
    int stateC;
    int stateD;
    int stateE;
    int stateF;
    String fontName;
    String textureName;
    int ownerIndex;
    EntityData owner;
    float weightA;
    float weightB;
    boolean bold;
    /** Phase of the attack: 0 start-up, 1 active, 2 recovery. */
    int phase;
    boolean italic;
    boolean underline;
}
