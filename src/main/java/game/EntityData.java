/*
 * Holds the state of one game entity: motion, color, a 16-float matrix, counted arrays of BodyPart
 * records, an ElementRing and script-interpreter state. writeTo and readFrom serialize the saved
 * part to a ByteStream field by field in the same order, so a field added to one must go at the
 * same place in the other. lookup finds an entity among the fighters' effects by a packed id.
 */
package game;

import app.io.ByteStream;

class EntityData {
	float timer, posX, posY, posZ, velX, velY, velZ;
	float angleX, angleY, angleZ;
	float[] colorValues;
	Attributes transform;
	int slotO, slotP, slotQ, slotR;
	float[] floatArray;
	float[] matrix;
	float radius;
	float width, height;
	int bodyCount;
	BodyPart[] bodies;
	int limbCount;
	BodyPart[] limbs;
	ElementRing animation;
	int kind;
	int[] intArray;
	String label;
	int levelA, levelB;
	float accel;
	int energy, health;
	float friction, mass;
	int frameA, frameB;
	boolean flagOne, flagTwo, flagThree;
	String tagName;
	int scoreA, scoreB;
	String nameText;
	int valueA, valueB;
	int stateA, stateB;
	float globalScale;
	boolean enabled;
	/**
	 * Sizes of the bodies and limbs arrays, fixed at construction; readFrom caps the stored counts
	 * to them.
	 */
	int bodyCapacity, limbCapacity;
	int scaleCount;
	int flagBits;
	ElementPool owner;
	int mode, unusedSlot;
	// textY: a move may mark its variant in it (a leading S lowercased for variant 1); nothing gives one yet
	String textX, textY = "";

	/**
	 * A capacity of zero or less leaves that array null. Color starts as opaque white, with all
	 * four channels at 1.
	 */
	EntityData(int _maxBodies, int _maxLimbs, int _maxElements) {
		colorValues = new float[4];
		matrix = new float[16];
		transform = new Attributes();
		intArray = new int[3];
		floatArray = new float[3];
		bodyCapacity = _maxBodies;
		if (_maxBodies > 0) {
			bodies = new BodyPart[_maxBodies];
			for (int i = 0; i < _maxBodies; i++) {
				bodies[i] = new BodyPart();
			}
		}
		limbCapacity = _maxLimbs;
		if (_maxLimbs > 0) {
			limbs = new BodyPart[_maxLimbs];
			for (int j = 0; j < _maxLimbs; j++) {
				limbs[j] = new BodyPart();
			}
		}
		animation = new ElementRing(_maxElements);
		scaleCount = 1;
		globalScale = 1.0F;
		colorValues[0] = 1.0F;
		colorValues[1] = 1.0F;
		colorValues[2] = 1.0F;
		colorValues[3] = 1.0F;
	}

	/**
	 * Ids below 256 give null. Above that, the high bits pick a fighter counted from 1 and the low
	 * byte picks its effect. Example: 515 is 0x203, so fighters[1].effects[3].
	 */
	static final EntityData lookup(int _id) {
		return _id < 256 ? null : BattleState.fighters[(_id >> 8) - 1].effects[_id & 0xFF];
	}

	void writeTo(ByteStream out) {
		out.writeFloat(timer);
		out.writeFloat(posX);
		out.writeFloat(posY);
		out.writeFloat(posZ);
		out.writeFloat(velX);
		out.writeFloat(velY);
		out.writeFloat(angleX);
		out.writeFloat(angleY);
		out.writeFloat(angleZ);
		out.writeFloat(friction);
		out.writeFloat(mass);
		out.writeShort(scaleCount);
		out.writeShort(slotQ);
		out.writeShort(slotR);
		// The default and length arguments must match those in readFrom, since both sides depend
		// on the same layout.
		out.writeFloatArray(colorValues, 1.0F, 4);
		out.writeFloatArray(matrix, 0.0F, 16);
		transform.writeAttributes(out);
		out.writeFloat(radius);
		out.writeFloat(width);
		out.writeFloat(height);
		out.writeShort(kind);
		out.writeIntArray(intArray, -1, 3);
		out.writeFloatArray(floatArray, -1.0F, 3);
		out.writeByte(flagBits);
		out.writeString(label);
		out.writeShort(levelA);
		out.writeShort(levelB);
		out.writeByte(energy);
		out.writeByte(health);
		out.writeShort(frameA);
		out.writeShort(frameB);
		out.writeBool(flagOne);
		out.writeBool(flagTwo);
		out.writeBool(flagThree);
		out.writeString(tagName);
		out.writeShort(scoreA);
		out.writeShort(scoreB);
		out.writeString(nameText);
		out.writeShort(valueA);
		out.writeShort(valueB);
		out.writeShort(stateA);
		out.writeShort(stateB);
		out.writeBool(enabled);
		out.writeByte(mode);
		// The first counted section pairs limbCount with the bodies array and the second pairs
		// bodyCount with limbs. readFrom keeps the same pairing, so both must change together.
		out.writeByte(limbCount);
		for (int i = 0; i < limbCount; i++) {
			BodyPart part = bodies[i];
			out.writeShort(part.first);
			out.writeShort(part.second);
			out.writeShort(part.third);
			out.writeShort(part.fourth);
		}
		out.writeByte(bodyCount);
		for (int i = 0; i < bodyCount; i++) {
			BodyPart part = limbs[i];
			out.writeShort(part.first);
			out.writeShort(part.second);
			out.writeShort(part.third);
			out.writeShort(part.fourth);
		}
	}

	/**
	 * Reads back the layout that writeTo produces, in the same order.
	 */
	void readFrom(ByteStream in) {
		timer = in.readFloat();
		posX = in.readFloat();
		posY = in.readFloat();
		posZ = in.readFloat();
		velX = in.readFloat();
		velY = in.readFloat();
		angleX = in.readFloat();
		angleY = in.readFloat();
		angleZ = in.readFloat();
		friction = in.readFloat();
		mass = in.readFloat();
		scaleCount = in.readShort();
		slotQ = in.readShort();
		slotR = in.readShort();
		in.readFloatArray(colorValues, 1.0F, 4);
		in.readFloatArray(matrix, 0.0F, 16);
		transform.readAttributes(in);
		radius = in.readFloat();
		width = in.readFloat();
		height = in.readFloat();
		kind = in.readShort();
		in.readIntArray(intArray, -1, 3);
		in.readFloatArray(floatArray, -1.0F, 3);
		flagBits = in.readUnsignedByte();
		label = in.readString();
		levelA = in.readShort();
		levelB = in.readShort();
		energy = in.readUnsignedByte();
		health = in.readUnsignedByte();
		frameA = in.readShort();
		frameB = in.readShort();
		flagOne = in.readBool();
		flagTwo = in.readBool();
		flagThree = in.readBool();
		tagName = in.readString();
		scoreA = in.readShort();
		scoreB = in.readShort();
		nameText = in.readString();
		valueA = in.readShort();
		valueB = in.readShort();
		stateA = in.readShort();
		stateB = in.readShort();
		enabled = in.readBool();
		// The byte cast keeps the low eight bits as a signed value, so a stored 200 becomes -56.
		mode = (byte) in.readUnsignedByte();
		int storedLimbs = in.readUnsignedByte();
		// Example: 5 stored entries with a capacity of 3 give a count of 3. The last two are read
		// into throwaway objects so the stream stays aligned for the fields after them.
		limbCount = Math.min(storedLimbs, bodyCapacity);
		for (int i = 0; i < storedLimbs; i++) {
			BodyPart part = i < limbCount ? bodies[i] : new BodyPart();
			part.first = in.readShort();
			part.second = in.readShort();
			part.third = in.readShort();
			part.fourth = in.readShort();
		}
		int storedBodies = in.readUnsignedByte();
		bodyCount = Math.min(storedBodies, limbCapacity);
		for (int i = 0; i < storedBodies; i++) {
			BodyPart part = i < bodyCount ? limbs[i] : new BodyPart();
			part.first = in.readShort();
			part.second = in.readShort();
			part.third = in.readShort();
			part.fourth = in.readShort();
		}
	}

	// Script interpreter state of the part (not saved): where it is within its script,
	// its draw offsets and the counters the script commands read.
	int slotIndex, partIndex, drawFrame, frameId, counterX, connectCount, hitCount, scriptReturn, userFlags,
			spriteId, rangeLimit, state, repeat, tick, duration, limitMove;
	float offsetX, offsetY, accelX, accelY, pivotX, pivotY, shake, zeroTimer, pendingZeroTimer;
	/** Opacity times 10000. */
	int alpha = 10000;
	boolean shadows, projectile;
	String spriteName, groupName, scriptStopText;
}
