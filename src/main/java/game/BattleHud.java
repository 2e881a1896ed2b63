/*
 * Draws and animates the fight HUD: health and power gauges, round markers, name labels, timer,
 * sliding announcement banners, popup texts, paged tutorial boxes, trial step lists, and damage or
 * replay readouts. updateHud runs once per tick to decay the shake, reset layout values, move each
 * healthTrail toward hp and advance the banners; drawHud then draws from that shared static state.
 * Banners from spawnEffect go to the front of hudEffects, and effectCount bounds the live ones.
 * runCommand and getScaledColor both return the one colorBuffer array, so each result must be used
 * before the next such call.
 */
package game;

import app.io.Symbol;
import app.net.MultiplayerSession;

/**
 * Every member is static; unqualified names such as platform, current, fighters and tint come from
 * GameLoader or its ancestors.
 */
public class BattleHud extends GameLoader {
	/** Power share from which the power gauge glows, and the share a super needs. */
	static float mpRegen = 0.5F, superMeterRatio = 0.75F;
	/** Colours of the fury levels 1..3. */
	static float[][] colorMatrices = {{1.0F, 0.6F, 0.2F, 1.0F}, {1.0F, 0.3F, 0.2F, 1.0F}, {1.0F, 0.2F, 0.8F, 1.0F}};
	/** Text offset of the trial steps. */
	public static float textOffset;

	/** Moves the trial's step list by some rows. */
	static void scroll(float rows) {
		textOffset += rows;
	}

	/** Frames of the current fight, saved with the fight state. */
	static int tick;

	/**
	 * updateHud rewrites layoutY and rowOffset every tick from the touch-control mode, and shrinks
	 * shakeOffset while the fight timer is stopped.
	 */
	public static int layoutY, shakeOffset, rowOffset;
	/**
	 * The trial list puts its value column at 280 - menuStartX and its label column a further 1.4
	 * * menuOffsetX to the left.
	 */
	public static float menuOffsetX, menuStartX;
	/**
	 * Stays -1 until loadHud runs; every HUD sprite is drawn from this texture.
	 */
	static int textureId = -1;
	/**
	 * updateHud sets these same values again each tick, so a change made elsewhere lasts at most
	 * until the next update.
	 */
	public static int sideMargin = 8, topMargin = 15, barOffsetX = 15;
	public static int noticeTimer;
	public static String message;
	/**
	 * Width of a banner and also the distance it slides in from off screen.
	 */
	static float effectWidth = 100.0f;
	/**
	 * Reused banner objects; entries below effectCount are live, newest first.
	 */
	private static BattleEffect[] hudEffects = new BattleEffect[32];
	private static int effectCount = 0;
	/**
	 * drawRound sets these and drawGauge adds them to every gauge position.
	 */
	private static float shakeX = 0, shakeY = 0;
	/**
	 * spawnEffect indexes this with a 1-based palette index, so valid indexes are 1 to 3.
	 */
	static float[][] colorPalette = {
		{0.2509804f, 0.2509804f, 1.0f, 1.0f},
		{1.0f, 0.2509804f, 0.2509804f, 1.0f},
		{0.2509804f, 1.0f, 0.2509804f, 1.0f},
	};
	/**
	 * drawRound prints leftLabel for side 0 and rightLabel for side 1 below the health bars.
	 */
	protected static String leftLabel = "", rightLabel = "";
	/**
	 * Becomes 1 when the current page began with '$'; drawHud then draws a pulsing hint box.
	 */
	public static int textMode;
	public static int pageIndex, blinkCounter;
	/**
	 * Shared return buffer for runCommand and getScaledColor; each call overwrites it.
	 */
	private static float[] colorBuffer = new float[4];
	/**
	 * Bit 1 enables the main HUD and bit 2 the damage readout; 3 turns on both.
	 */
	public static int displayFlags = 3;
	/**
	 * The first highlightCount rows are highlighted, and the row at highlightCount blinks while
	 * blinkCounter is above zero.
	 */
	public static int trialStepCount = 8, highlightCount = 2;
	public static float scale2 = 1.0f;
	public static String title = "ATTACK TRAINING";
	/**
	 * showPages stores a null after the last page; drawHud stops paging when it reaches that null.
	 */
	public static String[] pageTexts = new String[8];
	public static String currentText = "";
	/**
	 * Each trial row shows slotValues while the active player's effects[0].scaleCount is above
	 * zero, otherwise slotDefaults.
	 */
	public static String[] slotLabels = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	public static String[] slotValues = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	public static String[] slotDefaults = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

	static final void loadHud() {
		BattleHud.textureId = platform.loadTexture("fx2", false, 0);
		// The texture is reloaded on every call, but the banner pool is built only once, when its
		// first slot is still empty.
		if (BattleHud.hudEffects[0] != null) {
			return;
		}
		BattleHud.effectCount = 0;
		for (int i = 0; i < 32; ++i) {
			BattleHud.hudEffects[i] = new BattleEffect();
		}
		Platform.layoutKeyboard();
	}

	/**
	 * A negative value animates from 1 down to 0 and a positive one from 0 up to 1, stepping by
	 * the absolute value.
	 */
	static final void drawBar(float value) {
		animateAlpha(0x08, null, Math.abs(value), value < 0.0f ? 1.0f : 0.0f, value < 0.0f ? 0.0f : 1.0f);
	}

	/**
	 * Draws one health layer as a sprite cropped to direction percent, clamped to 100; owner is +1
	 * to grow right from spriteX or -1 to mirror it leftward. Example: at 60 the texture starts
	 * 40% in and keeps 60% of its width, and the quad is 82.5 px wide (60 * 1.375), offset 55 px
	 * from the anchor, so a full bar is 137.5 px. Values of zero or below draw nothing.
	 */
	static final void drawGauge(int descId, float direction, final float spriteX, final float spriteY, final int owner, float[] bgColor) {
		if (direction <= 0.0f) {
			return;
		}
		if (direction > 100.0f) {
			direction = 100.0f;
		}
		float[] uv = bgColor;
		// a nearly empty gauge switches to the warning sprite and blinks
		if (bgColor == null && direction <= BattleHud.dangerLife) {
			descId = 159;
			uv = tint(1.0f, BattleHud.pulseA, 1.0f, 1.0f);
		}
		// Fraction of the bar that is empty, used to skip the left part of the texture.
		final float remaining = (100.0f - direction) * 0.01f;
		final float[] uvs = runCommand(descId);
		float u2 = uvs[2];
		// Moving the U start by the empty fraction keeps the right-hand part of the sprite, so the
		// texture is cropped, not squeezed.
		uvs[0] = remaining * u2 + uvs[0];
		uvs[2] = u2 * direction * 0.01f;
		final float[] rect = quad((100.0f - direction) * 1.375f * owner + (shakeX + spriteX), shakeY + spriteY, direction * 1.375f * owner, 8.0f);
		platform.drawSpriteAt(BattleHud.textureId, rect, uvs, uv, 0);
	}

	/**
	 * Sets up widget index with a script and fills its matrix: slot 1 is the start value, slot 2
	 * the step signed toward the end value, slot 3 the step count. Example: start 1, end 0, value
	 * 0.25 gives a step of -0.25 and a count of (0 - 1) / -0.25 = 4.
	 */
	static final void animateAlpha(final int index, final float[] bgColor, float value, final float startGauge, final float endGauge) {
		Widget.create(index, bgColor);
		Widget widget = Widget.setText(index, "SetAlpha(#1) Q (T1+#2 SetAlpha(#1) Q)-3 ..,");
		widget.matrix[1] = startGauge;
		widget.matrix[2] = ((startGauge > endGauge) ? (-value) : value);
		widget.matrix[3] = (endGauge - startGauge) / widget.matrix[2];
	}

	static final void spawnEffect(final Symbol symbol, final boolean leftToRight, final int paletteIndex) {
		// reuse the last slot and shift the others down so the new effect is first
		final BattleEffect effect = BattleHud.hudEffects[BattleHud.effectCount];
		// Example: with effectCount 2 holding A and B, the spare in slot 2 moves to slot 0, A to
		// 1, B to 2, and the count becomes 3.
		for (int i = BattleHud.effectCount; i > 0; --i) {
			BattleHud.hudEffects[i] = BattleHud.hudEffects[i - 1];
		}
		BattleHud.hudEffects[0] = effect;
		++BattleHud.effectCount;
		effect.text = symbol.text;
		// Direction -1 starts just past the right edge at x 320 and is right-aligned in drawHud;
		// +1 starts at -effectWidth and is left-aligned.
		effect.direction = (leftToRight ? -1 : 1);
		effect.slide = BattleHud.effectWidth;
		effect.x = ((effect.direction > 0) ? (-BattleHud.effectWidth) : 320.0f);
		effect.y = 85.312f;
		effect.phase = 0;
		copy4(effect.color, BattleHud.colorPalette[paletteIndex - 1]);
		// After its slide a banner stays for this many ticks, fading over the last 20 in
		// updateHud.
		effect.messageTime = 100.0f;
	}

	/**
	 * Moves healthTrail toward hp by furyEscapePowerRatio each tick. Once within 1 it snaps exactly and
	 * clears applyCurrentFrame, which stops further updates.
	 */
	static final void updateFade (final GameUnit unit) {
		if (! unit.applyCurrentFrame)
			return;
		final float diff = unit.healthTrail - unit.hp;
		final float direction = (diff < 0 ? -1 : +1);
		// Comparing the unsigned distance with 1 means a trail within one unit on either side, or
		// already equal, snaps to hp and stops the updates.
		if (diff * direction < 1) {
			unit.healthTrail = unit.hp;
			unit.applyCurrentFrame = false;
		} else {
			unit.healthTrail -= direction * furyEscapePowerRatio;
		}
	}

	/**
	 * Draws one fighter's power meter, the icon beside it and the power or escape label; positions
	 * for side 1 are mirrored as 320 - drawX.
	 */
	public static final void drawPlayerSide (final GameUnit player, final int x, int y) {
		final int direction = ((player.side == 0) ? 1 : -1);
		// The meter's segment widths come from frameData.frames, so nothing is drawn without frame
		// data.
		if (player.frameData == null) {
			return;
		}
		int drawX = x + BattleHud.shakeOffset;
		final GameUnit opponent = fighters[player.side ^ 1];
		// player is caught in a grab and may break free
		final int escaping = (player.stateTimer < 0 && player.hp < BattleHud.dangerLife / 2.0f
				&& player.controlType == 1 && player.action == 54 && player.effects[0].transform.phase == 0) ? 1 : 0;
		float[] uv2;

		// While the opponent's level reaches furyHits, or the player is escaping, the health bar
		// jitters by up to 3 px each frame.
		if (opponent.level < BattleHud.furyHits && escaping == 0) {
			uv2 = BattleHud.pickColor(player, player.power);
		} else {
			drawX = randomSeeded(-3, 3) + drawX;
			y += randomSeeded(-3, 3);
			// During the jitter the meter turns to the highlight colour once the opponent's power
			// reaches superMeterRatio of its maximum, e.g. 75 of 100.
			if (opponent.power >= opponent.maxPower * BattleHud.superMeterRatio) {
				uv2 = Platform.colorHighlight;
			} else {
				uv2 = BattleHud.pickColor(player, player.power);
			}
		}

		if (!player.iconMoving) {
			drawHealthSegments(player.frameData.frames, player.power, (direction < 0 ? 320 - drawX : drawX), y,
					direction, uv2, player.history[0], player.history[1]);
		}
		if (!player.iconMoving) {
			// At fury level 0 the icon is sprite frameOffset + 200; any fury level uses the fixed
			// sprite 205.
			final int id = ((player.furyLevel == 0) ? (player.frameOffset + 0xc8) : 0xcd);
			platform.drawSpriteAt(BattleHud.textureId, quad((direction < 0 ? 320 - drawX - 26 : drawX + 5), y + 15, 22, 10),
					BattleHud.runCommand(id), null, 0);
		}
		// The label appears only at fury level 0, and only when power reaches impulseX, the
		// opponent reaches furyHits, or the player is escaping.
		if (player.furyLevel == 0 && (player.power >= player.impulseX || opponent.level >= BattleHud.furyHits
				|| escaping != 0) && !player.iconMoving) {
			platform.setFont(FightMenu.impactFont);
			String label = localize("FURY");
			float textScale = 2.5f + BattleHud.pulseA * 0.75f;
			float[] textColor = Platform.colorHighlight;
			if (escaping != 0) {
				// On touch screens the prompt switches between TAP HERE! and ESCAPE as pulseB
				// crosses 0.7.
				if (Platform.touchControls && BattleHud.pulseB < 0.7f) {
					label = localize("TAP HERE!");
					textColor = Platform.colorDim;
					textScale = 1.5f + BattleHud.pulseA * 0.3f;
				} else {
					label = localize("ESCAPE");
					textColor = Platform.colorDim;
					textScale = 2.0f + BattleHud.pulseA * 0.3f;
				}
			} else if (opponent.level < BattleHud.furyHits) {
				textScale = BattleHud.pulseA * 0.5f + 2.0f;
				if (player.power >= player.maxPower) {
					label = localize("MAX");
				} else if (player.power >= player.impulseY) {
					label = localize("RED");
				} else {
					label = localize("BLUE");
				}
				// Scale checks use <= and the label and colour checks use >=, so power exactly at
				// impulseY shows RED in red at the 1.5 to 2.0 scale.
				if (player.power <= player.impulseX) {
					textScale = 1.0f + BattleHud.pulseB * 0.5f;
				} else if (player.power <= player.impulseY) {
					textScale = 1.5f + BattleHud.pulseB * 0.5f;
				}

				if (player.power >= player.maxPower) {
					textColor = Platform.colorHighlight;
				} else if (player.power >= player.impulseY) {
					textColor = Platform.colorRed;
				} else if (player.power >= player.impulseX) {
					textColor = Platform.colorAccent;
				} else {
					textColor = Platform.colorDefault;
				}
			}
			// The label sits 0.7 * maxPower px from the meter's start, on the mirrored side for
			// side 1.
			final float textX = ((direction < 0) ? (320 - drawX - player.maxPower * 0.7f)
					: (drawX + player.maxPower * 0.7f));
			y += 8;
			platform.drawText(label, quad(textX, y, 1, 1), textColor, 0x3, 0, textScale);
		}
	}

	/**
	 * Draws one fighter's bar frame, three health layers, name label, optional thin bars and round
	 * markers; both fighters pass through here in turn.
	 */
	public static final void drawRound (final GameUnit player, final GameUnit opponent) {
		final int direction = ((player.side == 0) ? 1 : -1);

		// While the first effect has height, the bar jitters randomly; otherwise it is lowered by
		// half of shakeOffset, using integer division.
		if (player.effects[0].height > 0) {
			BattleHud.shakeX = randomSeeded(-2, 2);
			BattleHud.shakeY = randomSeeded(-3, 3);
		} else {
			BattleHud.shakeX = 0;
			BattleHud.shakeY = BattleHud.shakeOffset / 2;
		}

		float[] uv2 = null;

		// The frame pulses red when canDash holds for the opponent and this fighter has
		// controlType 1.
		if (canDash(opponent) && player.controlType == 1) {
			uv2 = BattleHud.tint(1.0f, BattleHud.pulseA, BattleHud.pulseA, 1.0f);
		}

		// Each side owns a 160 px half of the 320 px screen.
		final float[] rect = BattleHud.quad((direction < 0) ? 160 : 0, BattleHud.shakeY + BattleHud.topMargin - 3.0f,
				160, 20);

		platform.drawSpriteAt(BattleHud.textureId, rect, BattleHud.runCommand((direction < 0) ? 141 : 140), uv2, 0);

		// Draw order sets layering: the trailing healthTrail gauge goes first, then healthShown, then
		// the live hp on top. The first two are only drawn while they differ from the
		// target.
		uv2 = BattleHud.tint(1, 1, 1, 1);
		if (player.healthTrail != player.hp) {
			// The anchor is the right margin for side 1 so drawGauge's mirrored quad grows
			// leftward from there.
			drawGauge(0x8e, player.healthTrail,
					(direction < 0) ? (320 - BattleHud.sideMargin) : BattleHud.sideMargin, BattleHud.topMargin, direction, uv2);
		}
		if (player.healthShown != player.hp) {
			drawGauge(0x8f, player.healthShown,
					(direction < 0) ? (320 - BattleHud.sideMargin) : BattleHud.sideMargin, BattleHud.topMargin, direction, Platform.colorDefault);
		}
		// Passing null as colour lets drawGauge switch the live hp layer to its blinking warning
		// sprite at low health.
		drawGauge(144, player.hp, (direction < 0) ? (320 - BattleHud.sideMargin) : BattleHud.sideMargin,
				BattleHud.topMargin, direction, null);
		
		// Mode 1041 hides the name labels and the round markers.
		if (current.mode != 1041) {
			final Rect rep = textArea((direction < 0) ? (-BattleHud.barOffsetX) : BattleHud.barOffsetX, BattleHud.rowOffset + BattleHud.shakeOffset, 320, 32, 0x01);
			// The red font is used only when the mode lacks bit 0x1000 and no multiplayer session
			// is active; otherwise the colour font.
			if ((current.mode & 0x1000) == 0 && MultiplayerSession.sessionState <= 0) {
				setFont(FightMenu.redFont);
			} else {
				setFont(FightMenu.colorFont);
			}
			drawText((player.side == 0) ? BattleHud.leftLabel : BattleHud.rightLabel, rep, Platform.colorGold, (direction < 0) ? 0x04 : 0x00, 0.5f);
		}
		// Bit 2 of hudFlags adds two 4 px bars at y 40: one sized by frameData.factors[3] and one
		// by healthWidth.
		if ((current.hudFlags & 2) != 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad((direction < 0) ? (312 - player.frameData.factors[3]) : 8,
					40, player.frameData.factors[3], 4), BattleHud.runCommand(144), null, 0);
			platform.drawSpriteAt(BattleHud.textureId, quad((direction < 0) ? (312 - player.healthWidth) : 8,
					40, player.healthWidth, 4), BattleHud.runCommand(142), null, 0);
		}
	
		if (current.mode != 1041) {
			// Draws maxRounds + 1 markers, 10 px apart, growing outward from the centre. The
			// first roundWins of them use the filled sprite.
			for (int i = 0; i <= current.maxRounds; i++) {
				// Example with maxRounds 2: side 0 draws at x 130, 120 and 110; side 1 at 175, 185
				// and 195.
				platform.drawSpriteAt(BattleHud.textureId, 
						BattleHud.quad((direction > 0) ? (130 - i * 10) : (i * 10 + 175), BattleHud.rowOffset + 3 + BattleHud.shakeOffset, 10, 10), 
						BattleHud.runCommand((i < player.roundWins) ? 0xce : 0xcf), null, 0);
			}
		}
	}

	/**
	 * Starts a colour and scale fade only while drawMode is 0 or 1, so it never overrides a higher
	 * draw mode. The rate is stored with the sign of the change: start 1, end 0, rate 0.1 stores
	 * -0.1.
	 */
	static final void startFade(final GameUnit unit, final float[] color, final float rate, final float startScale, final float endScale) {
		if (unit.drawMode <= 1) {
			unit.colorScale[0] = color[0];
			unit.colorScale[1] = color[1];
			unit.colorScale[2] = color[2];
			unit.colorScale[3] = startScale;
			unit.scaleX = startScale;
			unit.scaleXTarget = endScale;
			unit.tintEnabled = (startScale > endScale) ? -rate : rate;
			unit.drawMode = 1;
			unit.fsiftCount = 0;
			unit.flashTime = 0;
		}
	}

	// splits a '|' separated text into pages and shows the first one
	static final void showPages(final String text) {
		// splitBy fills pageTexts and returns the page count; the null written after the last page
		// ends paging in drawHud.
		final int count = GameLoader.splitBy(BattleHud.pageTexts, text, '|');
		BattleHud.currentText = BattleHud.pageTexts[0];
		BattleHud.pageTexts[count] = null;
		BattleHud.pageIndex = 0;
		setText(BattleHud.pageTexts, count);
		cursor = 0;
		// In mode 1041 the fight timer stops while pages show; drawHud restarts it after the last
		// page.
		if (current.mode == 1041) {
			current.timerRunning = false;
		}
		// 1000 is the same value drawHud passes as 0x3e8 when moving to each later page.
		showMessage("", 1000, 0);
	}

	/**
	 * Also drops all live banners; a null argument keeps that side's previous label.
	 */
	public static final void setLabels(final String left, final String right) {
		BattleHud.effectCount = 0;
		if (left != null) {
			BattleHud.leftLabel = left;
		}
		if (right != null) {
			BattleHud.rightLabel = right;
		}
	}

	/**
	 * Same as drawBar, but the caller picks the colour and both end values.
	 */
	static final void drawBox(final float[] bgColor, final float value, final float start, final float end) {
		animateAlpha(8, bgColor, value, start, end);
	}

	/**
	 * Draws the power meter as seven pieces: caps of one 12 px cell holding 8 units each,
	 * alternating with bodies of w1, w3 and w5 cells taken from threshBuf. Each piece fills
	 * min(capacity, remaining), and remaining then drops by its capacity. Example: w1 = 3 and a
	 * value of 20: the first cap is full, the body gets 12 of 24 units (18 px), and later pieces
	 * stay empty. direction is negative for side 1, so widths grow leftward.
	 */
	private static final void drawHealthSegments(final int[] threshBuf, final float normHealth, final int drawX, final int drawY, final int direction, final float[] bgR, final int thresh1, final int thresh2) {
		final float segW = direction * 12;
		final float h0val = Math.min(8.0f, normHealth);
		// Each frame sprite is 25 px tall; its fill is 12 px tall and 3 px lower.
		platform.drawSpriteAt(BattleHud.textureId, quad(drawX, drawY, 1 * segW, 25), BattleHud.runCommand(145), null, 0);
		if (normHealth > 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad(drawX, drawY + 3, segW * h0val / 8.0f, 12),
					BattleHud.getScaledColor(152, h0val), bgR, 0);
		}
		final float tmp1 = normHealth - 8;
		final int x1 = (int) (drawX + 1 * segW);
		final int w1 = threshBuf[thresh1] - 2;
		final float h1val = Math.min(w1 * 8, tmp1);
		platform.drawSpriteAt(BattleHud.textureId, quad(x1, drawY, w1 * segW, 25), BattleHud.runCommand(146), null, 0);
		if (tmp1 > 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad(x1, drawY + 3, segW * h1val / 8.0f, 12),
					BattleHud.getScaledColor(153, h1val / w1), bgR, 0);
		}
		final float tmp2 = tmp1 - w1 * 8;
		final int x2 = (int) (x1 + w1 * segW);
		final float h2val = Math.min(8.0f, tmp2);
		platform.drawSpriteAt(BattleHud.textureId, quad(x2, drawY, 1 * segW, 25), BattleHud.runCommand(147), null, 0);
		if (tmp2 > 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad(x2, drawY + 3, segW * h2val / 8.0f, 12),
					BattleHud.getScaledColor(154, h2val), bgR, 0);
		}
		final float tmp3 = tmp2 - 8;
		final int x3 = (int) (x2 + 1 * segW);
		final int w3 = threshBuf[thresh2] - threshBuf[thresh1] - 1;
		final float h2val2 = Math.min(w3 * 8, tmp3);
		platform.drawSpriteAt(BattleHud.textureId, quad(x3, drawY, w3 * segW, 25), BattleHud.runCommand(148), null, 0);
		if (tmp3 > 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad(x3, drawY + 3, segW * h2val2 / 8.0f, 12),
					BattleHud.getScaledColor(155, h2val2 / w3), bgR, 0);
		}
		final float tmp4 = tmp3 - w3 * 8;
		final int x4 = (int) (x3 + w3 * segW);
		final float h6val = Math.min(8.0f, tmp4);
		platform.drawSpriteAt(BattleHud.textureId, quad(x4, drawY, 1 * segW, 25), BattleHud.runCommand(149), null, 0);
		if (tmp4 > 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad(x4, drawY + 3, segW * h6val / 8.0f, 12),
					BattleHud.getScaledColor(156, h6val), bgR, 0);
		}
		final float tmp5 = tmp4 - 8;
		final int x5 = (int) (x4 + 1 * segW);
		final int w5 = threshBuf[4] - 1;
		final float h5val = Math.min(w5 * 8, tmp5);
		platform.drawSpriteAt(BattleHud.textureId, quad(x5, drawY, w5 * segW, 25), BattleHud.runCommand(150), null, 0);
		if (tmp5 > 0) {
			platform.drawSpriteAt(BattleHud.textureId, quad(x5, drawY + 3, segW * h5val / 8.0f, 12),
					BattleHud.getScaledColor(157, h5val / w5), bgR, 0);
		}
		final float tmp6 = tmp5 - w5 * 8;
		final int x6 = (int) (x5 + w5 * segW);
		final float h7val = Math.min(8, tmp6);
		platform.drawSpriteAt(BattleHud.textureId, quad(x6, drawY, 1 * segW, 25), BattleHud.runCommand(151), null, 0);
		if (tmp6 > 0) {
			// The last cap's fill is trimmed by 1.5 px toward the meter's start.
			platform.drawSpriteAt(BattleHud.textureId, quad(x6, drawY + 3, segW * h7val / 8.0f - direction * 1.5f, 12),
					BattleHud.getScaledColor(158, h7val / 1), bgR, 0);
		}
	}

	/**
	 * Copies four offsets of part descId in pool 15 into colorBuffer and returns it as a texture
	 * rectangle. The result is shared: drawGauge edits it in place and the next call overwrites
	 * it.
	 */
	static final float[] runCommand(final int descId) {
		final Viewport d = ElementPool.pool[15].parts[descId];
		BattleHud.colorBuffer[0] = d.offsetA;
		BattleHud.colorBuffer[1] = d.offsetC;
		BattleHud.colorBuffer[2] = d.offsetE;
		BattleHud.colorBuffer[3] = d.offsetF;
		return BattleHud.colorBuffer;
	}

	static final float[] getScaledColor(final int id, final float t) {
		final Viewport d = ElementPool.pool[15].parts[id];
		BattleHud.colorBuffer[0] = d.offsetA;
		BattleHud.colorBuffer[1] = d.offsetC;
		// Only the width is scaled, by t / 8: t 8 keeps the full width and t 4 half.
		BattleHud.colorBuffer[2] = d.offsetE * t / 8.0f;
		BattleHud.colorBuffer[3] = d.offsetF;
		return BattleHud.colorBuffer;
	}

	/**
	 * Returns the power meter colour. With fury the value is ignored; without fury it also shows
	 * or hides control slots 8, 9 and 15 for the local player's side.
	 */
	static final float[] pickColor(final GameUnit unit, float value) {
		float[] rect;
		if (unit.furyLevel > 0) {
			if (unit.drawMode == 2) {
				rect = BattleHud.tint(unit.colorScale[0], unit.colorScale[1], unit.colorScale[2], (1 + BattleHud.pulseA) * 0.5f);
			} else if ((unit.eventFlags & 2048) != 0) {
				rect = BattleHud.redTint;
			} else if ((unit.eventFlags & 4) != 0) {
				rect = BattleHud.greenTint;
			} else {
				rect = colorMatrices[unit.furyLevel - 1];
			}
		} else {
			// Slots 8 and 9 show only when the fighter's cursor and the menu screen are both idle.
			final boolean enableAlpha = unit.cursorState == 0 && FightMenu.screenState == 0;
			// Pulse rounded to 1/128 steps then divided by 255: pulseB 0.5 gives 64 / 255, about
			// 0.25.
			final float binLevel = (int) (BattleHud.pulseB * 128.0f) / 255.0f;
			if (unit.side == FightEngine.playerIndex) {
				Platform.controlSlots[15].shown = FightMenu.screenState == 0 && value >= BattleHud.mpRegen;
			}
			// Bands from high to low: max power shows slots 8 and 9 with pulsing red; impulseY the
			// same slots with softer red; impulseX slot 8 only with blue; mpRegen no slots with
			// dark blue; below that a dimmer cyan.
			if (value >= unit.maxPower) {
				if (unit.side == FightEngine.playerIndex) {
					Platform.controlSlots[8].shown = enableAlpha;
					Platform.controlSlots[9].shown = enableAlpha;
				}
				final float brightness = BattleHud.pulseA * 128.0f / 255.0f;
				rect = tint(1, brightness, brightness, 0.9411765f);
			} else if (value >= unit.impulseY) {
				if (unit.side == FightEngine.playerIndex) {
					Platform.controlSlots[8].shown = enableAlpha;
					Platform.controlSlots[9].shown = enableAlpha;
				}
				rect = tint(1, binLevel, binLevel, 0.9411765f);
			} else if (value >= unit.impulseX) {
				if (unit.side == FightEngine.playerIndex) {
					Platform.controlSlots[8].shown = enableAlpha;
					Platform.controlSlots[9].shown = false;
				}
				rect = tint(binLevel, binLevel, 1.0f, 0.9411765f);
			} else if (value >= BattleHud.mpRegen) {
				if (unit.side == FightEngine.playerIndex) {
					Platform.controlSlots[8].shown = false;
					Platform.controlSlots[9].shown = false;
				}
				rect = tint(0, 0, 0.8f, 0.9411765f);
			} else {
				if (unit.side == FightEngine.playerIndex) {
					Platform.controlSlots[8].shown = false;
					Platform.controlSlots[9].shown = false;
				}
				rect = tint(0, 0.8f, 0.8f, 0.8f);
			}
		}
		return rect;
	}

	/**
	 * Draws, in order: the level header, both sides, banners, popups, the notice or page box, then
	 * either the trial list, which returns early, or the damage or replay readout.
	 */
	static final void drawHud() {
		if (current.showHud && (displayFlags & 1) == 1) {
			if ((current.mode & 0x400) != 0) {
				// Header baseline: 2 in mode 1041 or 45 otherwise on touch screens, 27 without
				// touch, plus shakeOffset.
				int y = shakeOffset + (Platform.touchControls ? ((current.mode == 1041) ? 2 : 45) : 27);
				setFont(FightMenu.impactFont);
				drawText(current.levelLabel,
						textArea(0.0f, (Platform.touchControls ? ((current.mode == 1041) ? (y - 3)
								: (y - 16)) : (y + 6)), 320, 18), null,
						0x03,
						1.0f);
				if (current.mode == 1030) {
					y += 12;
				}
				drawText(localize("EXP: ") + (int) current.bonus.expGain,
						textArea(12, y, 320, 18), null, 0x00, 1.2f);
				if (current.bonus.bossIndex > 0 || current.bonus.bonusKind != 0) {
					String bossName = bossTitles[current.bonus.bossIndex].text;
					float[] bossColor = Platform.colorHighlight;
					// In mode 1030 the boss name alternates with COMING NEXT as pulseB crosses
					// 0.5.
					if (current.mode == 1030 && BattleHud.pulseB < 0.5f) {
						bossName = localize("COMING NEXT");
						bossColor = Platform.colorDim;
					}
					setFont(FightMenu.colorFont);
					drawText(bossName, textArea(0, y, 308, 18), bossColor, 0x04, 0.5f);
					if (current.mode == 1041 && fighters[FightMenu.activePlayer ^ 1].stunTicks > 0
							&& current.bonus.bonusKind != 0) {
						setFont(FightMenu.impactFont);
						if (current.bonus.bossIndex > 0) {
							y += (Platform.touchControls ? 55 : 15);
						}
						if (current.bonus.bonusKind == 0x01) {
							drawText(localize("(SOUL-EATER)"), textArea(0, y, 308, 18), Platform.colorBlue, 0x04, 1.0f);
						} else if (current.bonus.bonusKind == 0x02) {
							drawText(localize("(LIFE-GIVER)"), textArea(0, y, 308, 18), Platform.colorGold, 0x04, 1.0f);
						}
					}
				}
			}
			// Fighter 1's meter is always drawn; mode 0x200 skips both bars, fighter 2's meter and
			// the timer.
			drawPlayerSide(fighter1, 0, layoutY);
			if (current.mode != 0x200) {
				drawRound(fighter1, fighter2);
				drawRound(fighter2, fighter1);
				drawPlayerSide(fighter2, 0, layoutY);
				drawTimer();
			}
			
			setFont(FightMenu.impactFont);
			final float[] uv = runCommand(0xd0);

			for (int i = 0; i < effectCount; ++i) {
				final BattleEffect effect = hudEffects[i];
				platform.drawSpriteAt(textureId, quad(effect.x, effect.y, effectWidth, 12), uv, effect.color, 0);
				// The text takes the banner's alpha, so fading in updateHud dims both sprite and
				// text.
				drawText(effect.text,
						textArea(effect.x + 10.0f, effect.y + 2.0f, effectWidth - 15.0f, 10),
						tint(1, 1, 1, effect.color[3]), (effect.direction > 0) ? 0x00 : 0x04, 1.0f);
			}
			
			// Popup baseline: 51 on touch screens in mode 1030, else 40.
			final int n3 = (Platform.touchControls && current.mode == 1030) ? 0x33 : 0x28;
			for (int player = 0; player < 2; ++player) {
				final GameUnit fighter = fighters[player];
				GameUnit opp = fighters[player ^ 1];
				if (fighter.popupText != null) {
					setFont(FightMenu.colorFont);
					float textScale;
					float x7;

					// Speeds up to 2 use scale 1.0; faster popups grow by 0.3 per unit of
					// drawScale.
					if (fighter.speed < 2) {
						textScale = 1.0f;
					} else if (fighter.speed == 2) {
						textScale = 1.0f;
					} else {
						textScale = fighter.drawScale * 0.3f + 1.0f;
					}

					if (fighter.drawScale < 2.0f) {
						x7 = 10.0f;
					} else if (fighter.speed == 2) {
						x7 = 10.0f - fighter.drawScale * 100.0f;
					} else {
						x7 = 10.0f;
					}

					float[] uv3;
					if (fighter.speed < 2) {
						uv3 = Platform.colorAccent;
					} else if (fighter.drawScale > 0.0f) {
						uv3 = tint(1.0f, 0.0f, 0.0f, 1.0f);
					} else {
						uv3 = Platform.colorDefault;
					}
					// A combo of more than one hit by the opponent overrides the colour and resets
					// the scale.
					if (opp.comboHits > 1) {
						uv3 = Platform.colorStrong;
						textScale = 1.0f;
					}

					setFont(FightMenu.redFont);
					final float width = 0.6f * platform.measureText(fighter.popupText);
					final float charH = 10;
					drawText(fighter.popupText, textArea(
							(player == 0) ? x7
									: (320.0f - x7 - width),
							n3 + 17, width, charH), uv3, 0x03,
							textScale * 0.6f);
					setFont(FightMenu.impactFont);
					String soundName = fighter.soundName;
					// For side 1 the sound name's 100 px box is mirrored to end at 320 - x7, and
					// is right-aligned.
					if (player != 0) {
						x7 = 220.0f - x7;
					}
					drawText(soundName, textArea(x7, n3 + 32, 100, 10), Platform.colorDefault, (player == 0) ? 0x00 : 0x04, 1.0f);
				}
				// Example with potionRate 1: slow popups lose 0.1 per frame, so drawScale 1 clears
				// after 10 frames; faster ones lose 0.2 and their text is not cleared here.
				if (fighter.drawScale > 0.0f) {
					if (fighter.speed < 2) {
						fighter.drawScale = (float) (fighter.drawScale - (0.05 * current.potionRate + 0.05000000074505806));
						if (fighter.drawScale <= 0.0f) {
							fighter.popupText = null;
							fighter.drawScale = 0.0f;
						}
					} else {
						fighter.drawScale = (float) (fighter.drawScale - (0.1 * current.potionRate + 0.10000000149011612));
					}
				}
			}
		}
		setFont(FightMenu.impactFont);
		if (message != null) {
			float alpha = 1.0f;
			// Fades in while noticeTimer drops from 3000 to 2500 and out below 500: at 2750 alpha
			// is 0.5, at 250 also 0.5.
			if (noticeTimer > 2500) {
				alpha = (3000 - noticeTimer) / 500.0f;
			}
			if (noticeTimer < 500) {
				alpha = noticeTimer / 500.0f;
			}
			fillRect(10.0f, 20.0f, 180.0f, 70.0f, tint(0, 0, 0, 0.8f * alpha));
			float[] uv = tint(1, 1, 1, alpha);
			platform.drawSpriteAt(BattleHud.textureId, quad(10, 20, 180, 70), BattleHud.runCommand(117), uv, 0);
			copy4(uv, Platform.colorDim);
			uv[3] = alpha;
			setFont(FightMenu.colorFont);
			drawText(message, textArea(20, 30, 180, 70, 0), uv, 0x00, 0.5f);
			if (!paused) {
				// Counts down 16 per drawn frame and only while not paused.
				noticeTimer -= 16;
			}
			if (noticeTimer <= 0) {
				message = null;
				noticeTimer = 0;
			}

		} else if (currentText != null) {
			float alpha = 1.0f;
			// Fades in as messageTimer drops from 1000 to 500; below zero the continue prompt
			// appears.
			if (BattleHud.messageTimer > 500) {
				alpha = (1000 - BattleHud.messageTimer) / 500.0f;
			}
			fillRect(40, 60, 240, 120, tint(0, 0, 0, 0.8f * alpha));
			float[] uv = tint(1, 1, 1, alpha);
			platform.drawSpriteAt(BattleHud.textureId, quad(40, 60, 240, 120), BattleHud.runCommand(117), uv, 0);
			platform.drawSpriteAt(BattleHud.textureId, quad(250, 40, 40, 40), BattleHud.runCommand(116), uv, 0);
			copy4(uv, Platform.colorGold);
			uv[3] = alpha;
			setFont(FightMenu.colorFont);
			drawText(currentText, textArea(50, 60, 225, 120, 0), uv, 0x12, 0.5f);
			if (BattleHud.messageTimer < 0) {
				copy4(uv, Platform.colorRed);
				uv[3] = BattleHud.pulseB * 0.6f + 0.4f;
				drawText(Platform.keyboardConnected ? localize("Press Any Key")
						: (!Platform.touchControls ? localize("Press Any Button") : localize("Touch Screen to Continue")),
						textArea(40, 60, 230, 110, 0), uv, 0x0c, 0.3f);
			}
			// A page advances only once the status message (BattleState's) has cleared. A null entry
			// ends the sequence and hides the text box.
			if (BattleState.message == null) {
				BattleHud.pageIndex++;
				BattleHud.textMode = 0;
				if (BattleHud.pageTexts[BattleHud.pageIndex] != null) {
					BattleHud.currentText = BattleHud.pageTexts[BattleHud.pageIndex];
					// a leading '$' marks a page that shows the extra hint box
					if (BattleHud.currentText.startsWith("$")) {
						BattleHud.textMode = 1;
						// substring(2) drops the '$' and the character after it.
						BattleHud.currentText = BattleHud.currentText.substring(2);
					}
					showMessage("", 0x3e8, 0);
				} else {
					if (current.mode == 1041) {
						current.timerRunning = true;
					}
					BattleHud.currentText = null;
					GameLoader.platform.checkOption(false, 0);
				}
				// The active side's flagsMask is true on the frame a page advances and false while
				// the status message is showing.
				if (FightMenu.activeSide >= 0) {
					fighters[FightMenu.activeSide].flagsMask = true;
				}
			} else if (FightMenu.activeSide >= 0) {
				fighters[FightMenu.activeSide].flagsMask = false;
			}
			if (BattleHud.textMode != 0) {
				platform.drawSpriteAt(BattleHud.textureId, quad(3, layoutY - 15, 150, 40), BattleHud.runCommand(117),
						tint(1.0f, 1.0f, 1.0f, BattleHud.pulseB), 0x400);
			}
		}
		if (current.mode == 512 && BattleHud.currentText == null) {
			int y = (Platform.touchControls ? 5 : 10);
			setFont(FightMenu.colorFont);
			drawText(BattleHud.title, textArea(140, y, 180, 10, 0), Platform.colorDim, 0x03, 0.4f);
			y += 20;
			final Rect valueRect = textArea(280.0f - menuStartX, y, 70, 20, 0x01);
			final Rect rep = textArea(valueRect.left - menuOffsetX * 1.4f, y, 70, 20, 0x00);
			// Counts down one per frame; row highlightCount alternates colour every two frames via
			// (blinkCounter & 3) < 2.
			if (BattleHud.blinkCounter > 0) {
				--BattleHud.blinkCounter;
			}
			for (int tab = 0; tab < BattleHud.trialStepCount; ++tab) {
				float[] color = (tab < BattleHud.highlightCount) ? Platform.colorHighlight : Platform.colorGold;
				if (BattleHud.blinkCounter > 0 && tab == BattleHud.highlightCount) {
					color = (((BattleHud.blinkCounter & 3) < 2) ? Platform.colorHighlight
							: Platform.colorDefault);
				}
				setFont(FightMenu.colorFont);
				drawText(BattleHud.slotLabels[tab], rep, color, 0x00, 0.4f);
				setFont(FightMenu.symbolFont);
				drawText(fighters[FightMenu.activePlayer].effects[0].scaleCount > 0 ? BattleHud.slotValues[tab]
								: BattleHud.slotDefaults[tab],
						valueRect, null, 0x00, 0.475f);
				// Rows are 16 px apart; both rectangles are moved so label and value stay aligned.
				rep.top += 16.0f;
				valueRect.top += 16.0f;
			}
			return;
		}
		// Needs a non-zero showDamage, bit 2 of displayFlags and mode 0x20.
		if (current.showDamage != 0 && (displayFlags & 2) == 2 && current.mode == 0x20) {
			setFont(FightMenu.colorFont);
			final Rect labelArea = textArea(180, 60, 80, 20, 0);
			final Rect valueArea = textArea(230, 60, 80, 20, 0x01);
			final float[] color = tint(1.0f, 1.0f, 0.1f, 0.9f);
			drawText(localize("DAMAGE :"), labelArea, color, 0x02, 0.5f);
			drawText(current.damageText, valueArea, color, 0x06, 0.5f);
			// each += 16 moves the next label and value row down
			labelArea.top += 16;
			valueArea.top += 16;
			drawText(localize("COMBO DMG :"), labelArea, color, 0x02, 0.5f);
			drawText(current.comboDamageText, valueArea, color, 0x06, 0.5f);
			labelArea.top += 16;
			valueArea.top += 16;
			drawText(localize("MAX DAMAGE :"), labelArea, color, 0x02, 0.5f);
			drawText(current.maxDamageText, valueArea, color, 0x06, 0.5f);
			labelArea.top += 16;
			valueArea.top += 16;

		} else if (current.mode == 4096) {
			// Integer division by 1000 truncates both durations; recorder state 0x04 replaces the
			// secs suffix with DISCONNECT.
			int recordingTime = MultiplayerSession.replayRecorder.getDuration() / 1000;
			int totalTime = MultiplayerSession.replayRecorder.getInflatedDuration() / 1000;
			drawText(localize("REPLAY: ") + recordingTime + "/" + totalTime
							+ ((MultiplayerSession.replayRecorder.state == 0x04) ? localize(" (DISCONNECT)")
							: localize(" secs")),
					textArea(0, 2, 318, 20, 0x00), null, 0x04, 1.0f);
		}
	}

	static final void updateHud() {
		int y1;
		if (!current.timerRunning) {
			// Integer decay while the timer is stopped: 10 becomes 8, 6, 4, 3, 2, 1, then 0.
			BattleHud.shakeOffset = (BattleHud.shakeOffset * 4) / 5;
		}
		// Touch screens outside mode bit 0x1000 move the meters to y 30 with rows at 1; otherwise
		// y 200 with rows at 25.
		if (Platform.touchControls && (current.mode & 0x1000) == 0) {
			y1 = 30;
			BattleHud.rowOffset = 1;
			FightEngine.spriteYOffset = 15.0f;
		} else {
			y1 = 200;
			BattleHud.rowOffset = 25;
			FightEngine.spriteYOffset = 13.0f;
		}
		BattleHud.layoutY = y1;
		BattleHud.sideMargin = 8;
		BattleHud.topMargin = 15;
		BattleHud.barOffsetX = 15;

		updateFade(fighter1);
		updateFade(fighter2);

		for (int i = 0; i < BattleHud.effectCount; ++i) {
			final BattleEffect effs = BattleHud.hudEffects[i];
			// Sliding moves 9 px per tick: from 100 it reaches 1 after 11 ticks and locks in place
			// on the 12th.
			if (effs.phase == 0) {
				effs.slide -= 9.0f;
				if (effs.slide < 1) {
					effs.phase = 1;
					effs.slide = 0.0f;
				}
				int j = effs.direction;
				// push older effects on the same side further down
				for (int k = i + 1; k < BattleHud.effectCount; ++k) {
					if (BattleHud.hudEffects[k].direction == j) {
						BattleHud.hudEffects[k].y += 1.5f;
					}
				}
				effs.x = ((effs.direction > 0) ? (-effs.slide) : (320.0f - effectWidth + effs.slide));
				effs.color[3] = 1.0f;
			} else {
				BattleHud.hudEffects[i].x = ((BattleHud.hudEffects[i].direction > 0) ? 0.0f : (320.0f - BattleHud.effectWidth));
				// A pinned banner lasts 101 ticks from 100 before expiring.
				BattleHud.hudEffects[i].messageTime -= 1.0f;
				if (BattleHud.hudEffects[i].messageTime < 0.0f) {
					// Decrementing effectCount removes the last live entry; spawnEffect inserts at
					// the front, so that is the oldest banner.
					--BattleHud.effectCount;
				} else if (BattleHud.hudEffects[i].messageTime < 20.0f) {
					BattleHud.hudEffects[i].color[3] = BattleHud.hudEffects[i].messageTime / 20.0f;
				}
			}
		}
	}

	/**
	 * Shows the whole seconds left, padded to two digits (7.9 shows as 07), blinking via blinkOn
	 * between 0 and 10.
	 */
	private static void drawTimer() {
		if (current.timerEnabled) {
			final String str = String.valueOf((int) current.timeLeft);
			String str2 = str;
			if (str.length() < 2) {
				str2 = "0" + str2;
			}
			setFont(FightMenu.colorFont);
			drawText(str2, textArea(0, topMargin + shakeOffset, 320, 32), (current.timeLeft > 0.0f && current.timeLeft < 10.0f) ? (blinkOn ? Platform.colorHighlight : Platform.colorDefault) : Platform.colorDefault, 1, 0.5f);
		}
	}
}
