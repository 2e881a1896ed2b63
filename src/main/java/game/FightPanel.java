/*
 * Draws one menu panel per frame: a scrolling list of option rows (ChoiceList values) plus extra
 * views chosen by FightMenu.screenState, such as report and score cards, command, replay and
 * leaderboard lists, online ready and waiting screens, result screens and a stats bar. draw() also
 * advances several per-frame counters: background clouds, the intro timer, random-opponent
 * picking, the selection time limit and the ticker. Input arrives through handleInput, which maps
 * a key code or a touch position (via hitTest) to a result code, and through scroll, which drags
 * the list within -maxScroll..0. init must run before draw or input because it sets values, count
 * and savedFrames; layout, which reads count, then recomputes row height, text scale and vertical
 * centring. Most state read and written here lives in static fields of FightMenu, BattleState,
 * MultiplayerSession and Widget, so drawing has side effects on game and session state.
 */
package game;

import app.io.Achievement;
import app.io.Report;
import app.io.ReplayRecord;
import app.io.StringTableGroup;
import app.io.Symbol;
import app.net.MultiplayerSession;
import app.net.PlayerProfile;
import java.util.Vector;

public class FightPanel {
	/**
	 * Cloud drift per frame, shared by all panels; updateBackground picks new values whenever
	 * cloudTimer runs out.
	 */
	private static float cloudDriftX;
	private static float cloudDriftY;
	private static float cloudTimer;

	/**
	 * Set by init and packed into the high bits of each row's dataType.
	 */
	int id;
	/**
	 * Each row's selectedIndex as it was at init; resetValues copies these back.
	 */
	int[] savedFrames;
	/**
	 * Rows in use; may be fewer than values.length, which getCount reports instead.
	 */
	int count;
	float anchorX;
	float anchorY;
	/**
	 * Previous input position; scroll uses it for dragDistance and the next velocity.
	 */
	float lastInputX;
	float lastInputY;
	float lastScrollY;
	float scrollVelocity;
	/**
	 * How far the list may scroll up; scrollOffset stays between -maxScroll and 0, and 0 means the
	 * rows fit.
	 */
	float maxScroll;
	/**
	 * Added to every row's y, so a negative value moves the rows up; keyboard navigation also
	 * nudges it by 4 per frame to keep the selection in view.
	 */
	float scrollOffset;

	/**
	 * Global size multiplier; the constructor applies it to the row height and to the text scale.
	 */
	public static float scale = 1.0F;
	/** Frames a key has been held, per side. */
	static int[] keyRepeat = new int[2];
	/** Drag state of a touch on the panel: speed, offset and the distance moved since the press. */
	float velocityX, velocityY, offsetX, offsetY, dragDistance;
	private ChoiceList[] values;
	Symbol owner;
	int originX;
	int originY;
	int width;
	int height;
	int selected;
	/**
	 * The y given to the constructor; layout recentres originY from it, so repeated layouts don't
	 * drift.
	 */
	int baseY;

	float rowHeight;
	float itemScale;
	/**
	 * Bit 0 set centres the panel around the slide position; the value is also passed as text
	 * alignment for rows without items.
	 */
	int align;
	/**
	 * Row drawn 1.2 times larger; -1 marks no row.
	 */
	int hoverIndex;

	/**
	 * Draws a fighter report card for side j: name, level, flag, avatar, EXP, one row per stat
	 * label, counter bonus and skill. When r.slot is 0 or more it also writes that side's
	 * skillLevel and fighterId and applies r.slots, so drawing changes BattleState. The flag comes
	 * from the session's countryCode, not from the report, and is loaded on every call. params
	 * must hold at least six entries and one per statLabels entry.
	 */
	private void drawReport(int j, Report r, int x, int y, int scaleStep, int stepV, int step) {
		if (r == null || j < 0)
			return;
		GameLoader.setFont(FightMenu.miniFont);
		GameLoader.platform.drawSpriteAt(Platform.uiTexture, GameLoader.quad(x - 5, y - 5, scaleStep + 10, stepV + 15), GameLoader.texQuad(0, 590, 256, 215), null, 0);
		Rect rect = GameLoader.textArea(x, y - 4, scaleStep, step);
		GameLoader.drawText(r.label, rect, Platform.colorHighlight, 2, 0.2F);
		String label = localize("LEVEL ") + r.health;
		GameLoader.drawText(label, rect, Platform.colorHighlight, 6, 0.2F);
		rect.top += 1.5F * step;
		String flagFile = "flags/" + MultiplayerSession.countryCode.toLowerCase();
		int flagPage = GameLoader.platform.loadTexture(flagFile, false, 0);
		if (flagPage > 0)
			GameLoader.drawBox(flagPage, GameLoader.textArea(x, rect.top - 1, 2 * step, 2 * step, 1), null, null);
		if (r.slot >= 0) {
			// params[5] of 107 or 108 forces skill level 0 and hero form 2 or 3; any other value
			// takes slots[6] and form 0.
			BattleState.fighters[j].skillLevel = r.params[5] == 107 || r.params[5] == 108 ? 0 : r.slots[6];
			int heroForm = r.params[5] == 107 ? 2 : (r.params[5] == 108 ? 3 : 0);
			BattleState.current.fighterIds[j] = r.slot;
			int color = BattleState.getSpriteFrameId(j, heroForm);
			FightMenu.applySlots(r.slots);
			float avatarSize = step * 1.80f;
			GameLoader.platform.drawSpriteAt(BattleHud.textureId, GameLoader.quad(x + scaleStep - avatarSize, y + step, avatarSize, avatarSize), BattleHud.runCommand(210 + r.slot), null, color);
		}
		rect.top += 2 * step;
		drawRow(localize("EXP Points"), String.valueOf((int) r.posX), rect, step);
		Symbol[] statList = BattleState.statLabels;
		for (int i = 0; i < statList.length; i++) {
			drawRow(statList[i].text, String.valueOf(r.params[i]), rect, step);
		}
		// e.g. params[3] = 12 and params[4] = 3 give 12 / 5 + 3 = 5, shown as "+%5".
		int counter = r.params[3] / 5 + r.params[4];
		drawRow(localize("Counter Bonus"), "+%" + counter, rect, step);
		// Values of 100 and up index perkNames from 0 (105 gives entry 5); lower values show "-".
		String skill = r.params[5] >= 100 ? BattleState.perkNames[r.params[5] - 100].text : "-";
		drawRow(localize("Skill"), skill, rect, step);
	}

	/**
	 * Same card layout as drawReport, filled from an online profile instead of a report; unlike
	 * drawReport it changes no battle state.
	 */
	private void drawPlayerScore(PlayerProfile p, int x, int y, int scaleStep, int stepV, int step) {
		GameLoader.setFont(FightMenu.miniFont);
		GameLoader.platform.drawSpriteAt(Platform.uiTexture, GameLoader.quad(x - 5, y - 5, scaleStep + 10, stepV + 15), GameLoader.texQuad(0, 590, 256, 215), null, 0);
		Rect rect = GameLoader.textArea(x, y - 4, scaleStep, step);
		GameLoader.drawText(p.playerName, rect, Platform.colorHighlight, 2, 0.2F);
		if (p.rank > 0)
			GameLoader.drawText("" + p.rank, rect, Platform.colorHighlight, 6, 0.2F);

		rect.top += 1.5F * step;
		// 0 means not yet loaded; the load is repeated on each draw while the result stays 0, and
		// only positive textures are drawn.
		if (p.flagTexture == 0)
			p.flagTexture = GameLoader.platform.loadTexture("flags/" + GameLoader.toLower(p.country), false, 0);
		if (p.flagTexture > 0)
			GameLoader.drawBox(p.flagTexture, GameLoader.textArea(x, rect.top - 1, 2 * step, 2 * step, 1), null, null);
		if (p.slot >= 0) {
			float avatarSize = step * 1.80f;
			GameLoader.platform.drawSpriteAt(BattleHud.textureId, GameLoader.quad(x + scaleStep - avatarSize, y + step, avatarSize, avatarSize), BattleHud.runCommand(210 + p.slot), null, 0);
		}
		rect.top += 2 * step;

		// Negative counts are unknown and show as "?".
		drawRow(localize("SCORE:"), p.score >= 0 ? String.valueOf(p.score) : "?" + localize(""), rect, step);
		drawRow(localize("WINS:"), p.wins >= 0 ? String.valueOf(p.wins) : "?", rect, step);
		drawRow(localize("LOSES:"), p.losses >= 0 ? String.valueOf(p.losses) : "?", rect, step);
		// Integer percent, e.g. 7 wins in 10 matches gives "%70"; no matches gives "??".
		drawRow(localize("WIN RATIO:"), p.matchCount > 0 ? "%" + String.valueOf(p.wins * 100 / p.matchCount) : "??", rect, step);
		// A disconnect percentage, when there is one, takes the draws row's place.
		if (p.disconnectCount > 0 && p.matchCount > 0) {
			drawRow(localize("DISCONNECTS:"), "%" + String.valueOf(p.disconnectCount * 100 / p.matchCount), rect, step);
		} else if (p.draws > 0)
			drawRow(localize("DRAWS:"), String.valueOf(p.draws), rect, step);
		drawRow(localize("SYSTEM:"), p.osName, rect, step);
	}

	/**
	 * Scratch buffer for drawResultScreen's score lines; cleared with setLength(0) before each
	 * line.
	 */
	static StringBuffer textBuffer = new StringBuffer();

	/**
	 * rowHeight uses only the static scale, because the parameter named scale hides it just by
	 * simple name; itemScale multiplies both, e.g. static 1.0, r 20 and scale 0.5 give rowHeight
	 * 20 and itemScale 0.5. values stays null until init.
	 */
	FightPanel(Symbol owner, int x, int y, int w, int h, int r, float scale, int align) {
		this.owner = owner;
		originX = x;
		originY = y;
		width = w;
		height = h;
		selected = 0;
		baseY = originY;
		rowHeight = r * this.scale;
		itemScale = this.scale * scale;
		this.align = align;
		hoverIndex = -1;
	}

	/**
	 * Draws a command list: each table holds a head, a body and a footer string, entries sit 34
	 * units apart, and only the selected entry's footer is shown at the bottom. Entries outside
	 * 0..240 are skipped but still advance rect.top, so the later ones keep their places.
	 */
	private void drawTextGroup(StringTableGroup text, float xPos, float y) {
		Rect rect = GameLoader.textArea(4 + xPos, 10 + y, width - 4, 15);
		for (int i = 0; i < text.size; i++) {
			if (i == selected && !Platform.touchControls) {
				if (rect.top < originY)
					scrollOffset += 4;
				else if (rect.top > originY + height - 45)
					scrollOffset -= 4;
			}
			if (rect.top > 240 || rect.top < 0) {
				rect.top += 34;
				continue;
			}
			String head = text.tables[i].strings[0];
			String body = text.tables[i].strings[1];
			// The first character of head picks the box colour: '*' gold and its first two
			// characters are dropped, '!' red, '#' blue when the second character is '3' or above
			// and otherwise red. head must not be empty, and a '#' head needs a second character.
			switch (head.charAt(0)) {
			case '*':
				head = head.substring(2);
				GameLoader.copy4(colorTint, Platform.colorGold);
				break;
			case '!':
				GameLoader.copy4(colorTint, Platform.colorRed);
				break;
			case '#':
				GameLoader.copy4(colorTint, head.charAt(1) >= '3' ? Platform.colorBlue : Platform.colorRed);
				break;
			default:
				GameLoader.copy4(colorTint, Platform.colorHighlight);
				break;
			}
			float alpha = 1;
			// Fades entries near the edges: alpha is 0 at top 20 and 1 at 35 (27.5 gives 0.5), and
			// goes from 1 at 180 to 0 at 195.
			if (rect.top < 30)
				alpha = Math.max(0, (rect.top - 20) / 15f);
			if (rect.top > 180)
				alpha = Math.max(0, (195 - rect.top) / 15f);
			// The selected box pulses as 0.9 + 0.1 * pulseA; the others stay at 0.75, both scaled
			// by the fade.
			colorTint[3] = (i == selected ? 0.9F + 0.1F * FightMenu.pulseA : 0.75F) * alpha;
			GameLoader.fillRect(rect.left - 4, rect.top - 4, rect.width + 8, 30, colorTint);
			colorTint[0] = 1;
			colorTint[1] = 1;
			colorTint[2] = 1;
			colorTint[3] = alpha;
			GameLoader.setFont(FightMenu.impactFont);
			GameLoader.drawText(head, rect, colorTint, 0, 0.5f);
			rect.top += 8;
			GameLoader.setFont(FightMenu.symbolFont);
			GameLoader.drawText(body, rect, colorTint, 4, 0.5f);
			rect.top += 26;
		}

		// selected must be a valid index into tables, even when that entry was scrolled out of
		// view.
		String footer = text.tables[selected].strings[2];
		if (footer.length() > 0) {
			colorTint[0] = 0;
			colorTint[1] = 0;
			colorTint[2] = 0;
			colorTint[3] = 0.8F;
			Rect rect2 = GameLoader.textArea(xPos - 4, originY + height - 25, width + 16, 30);
			GameLoader.fillRect(rect2.left - 4, rect2.top - 4, rect2.width + 8, 40, colorTint);
			GameLoader.setFont(FightMenu.miniFont);
			GameLoader.drawText(footer, rect2, Platform.colorDim, 0, 0.9F);
		} // footer bar.
	}

	/**
	 * Draws a black copy one unit lower at 1.05 times the size as a shadow, then the text on top
	 * in red with green and blue following pulseA.
	 */
	private void drawTitle(String text, float x, float y, float alpha, float fontSize) {
		GameLoader.setFont(FightMenu.miniFont);
		Rect rect = GameLoader.textArea(x, y, 50, 20);
		rect.top += 1;
		GameLoader.drawText(text, rect, GameLoader.tint(0, 0, 0, alpha), 0, fontSize * 1.05f);
		rect.top -= 1;
		GameLoader.drawText(text, rect, GameLoader.tint(1, FightMenu.pulseA, FightMenu.pulseA, alpha), 0, fontSize);
		GameLoader.setFont(FightMenu.miniFont);
	}

	/**
	 * Label left-aligned and value right-aligned on the same line, then one step down; the card
	 * methods stack their rows through this move.
	 */
	private void drawRow(String label, String value, Rect rect, int step) {
		GameLoader.drawText(label, rect, null, 2, 0.2F);
		GameLoader.drawText(value, rect, null, 6, 0.2F);
		rect.top += step;
	}

	/**
	 * Draws leaderboard cards 20 units apart; the loop stops at the first card starting at 240 or
	 * below. The card whose rank equals the local player's gets 0 green.
	 */
	private void drawCardList(Vector list, float x, float y) {
		Rect rect = GameLoader.textArea(x, 5 + y, 170, 10);
		int size = list.size();
		if (size == 0)
			return;
		for (int i = 0; i < size; i++) {
			if (rect.top >= 240)
				break;
			if (i == selected && !Platform.touchControls) {
				if (rect.top < originY) scrollOffset += 4;
				else if (rect.top > originY + height - 30) scrollOffset -= 4;
			}
			if (rect.top < 0) {
				rect.top += 20;
				continue;
			}
			PlayerProfile fighterInfo = (PlayerProfile) list.get(i);
			float alpha = 1;
			if (rect.top < 30) alpha = Math.max(0, (rect.top - 20) / 15f);
			if (rect.top > 200) alpha = Math.max(0, (215 - rect.top) / 15f);
			colorTint[0] = 0.9F;
			colorTint[1] = MultiplayerSession.localPlayer.rank == fighterInfo.rank ? 0 : 0.8F;
			colorTint[2] = 0.4F;
			colorTint[3] = (i == selected ? 0.9F + 0.1F * FightMenu.pulseA : 0.5F) * alpha;
			GameLoader.fillRect(rect.left - 4, rect.top - 4, rect.width + 8, rect.height + 8, colorTint);
			colorTint[0] = 1;
			colorTint[1] = 1;
			colorTint[2] = 1;
			if (fighterInfo.slot >= 0)
				GameLoader.platform.drawSpriteAt(BattleHud.textureId, GameLoader.quad(rect.left + 170 - 14 - 2, rect.top - 2, 14, 14),
						BattleHud.runCommand(210 + fighterInfo.slot), colorTint, 0);
			if (fighterInfo.country != null) {
				// The country code is used as stored here, while the score card lowercases it.
				if (fighterInfo.flagTexture == 0) fighterInfo.flagTexture = GameLoader.platform.loadTexture("flags/" + fighterInfo.country, false, 0);
				if (fighterInfo.flagTexture > 0) {
					rect.left = x - 2; rect.width = 10;
					GameLoader.drawBox(fighterInfo.flagTexture, rect, null, colorTint);
					rect.width = 170;
					rect.left += 12;
				}
			}
			colorTint[0] = 0;
			colorTint[1] = 0;
			colorTint[2] = 0;
			colorTint[3] = alpha;
			GameLoader.setFont(FightMenu.impactFont);
			GameLoader.drawText(fighterInfo.playerName, rect, colorTint, 0, 0.4F);
			rect.left = x;
			rect.top += 20;
		}
		// the end of the list is visible: request the next entries once
		if (rect.top < 240 && list.size() > 0 && FightMenu.fetchState < 2) {
			// The last entry's rank tells the request where to continue; setting fetchState to 2
			// keeps later frames from repeating it while it stays at 2.
			MultiplayerSession.startConnectWithLimit(FightMenu.playerName, FightMenu.pendingTag, ((PlayerProfile) list.lastElement()).rank);
			FightMenu.fetchState = 2;
		}
	}

	/**
	 * Draws replay records 20 units apart with two avatars each, or emptyText when the list is
	 * empty; scoreText adds a liked-star icon and moves the title 12 right.
	 */
	private void drawListWithEmpty(Vector list, float x, float y, String emptyText, boolean scoreText) {
		Rect rect = GameLoader.textArea(x, 5 + y, 200, 10);
		int size = list.size();
		if (size == 0) {
			GameLoader.setFont(FightMenu.miniFont);
			GameLoader.drawText(emptyText, rect, null, 0, 1f);
			return;
		}
		for (int i = 0; i < size; i++) {
			if (rect.top >= 240)
				break;
			if (i == selected && !Platform.touchControls) {
				if (rect.top < originY) scrollOffset += 4;
				else if (rect.top > originY + height - 30) scrollOffset -= 4;
			}
			if (rect.top < 0) {
				rect.top += 20;
				continue;
			}
			float alpha = 1;
			if (rect.top < 30) alpha = Math.max(0, (rect.top - 20) / 15f);
			if (rect.top > 200) alpha = Math.max(0, (215 - rect.top) / 15f);
			colorTint[0] = 1;
			colorTint[1] = 1;
			colorTint[2] = 1;
			colorTint[3] = (i == selected ? 0.9F + 0.1F * FightMenu.pulseA : 0.5F) * alpha;

			GameLoader.fillRect(rect.left - 4, rect.top - 4, rect.width + 8, rect.height + 8, colorTint);
			ReplayRecord fighterInfo = (ReplayRecord) list.get(i);
			// The record's first two bytes are used as the two fighters' avatar slots (sprite 210
			// + slot).
			int slot1 = fighterInfo.byteAt(0);
			int slot2 = fighterInfo.byteAt(1);
			GameLoader.platform.drawSpriteAt(BattleHud.textureId, GameLoader.quad(rect.left + 200 - 28 - 2, rect.top - 2, 14, 14),
					BattleHud.runCommand(210 + slot1), colorTint, 0);
			GameLoader.platform.drawSpriteAt(BattleHud.textureId, GameLoader.quad(rect.left + 200 - 14, rect.top - 2, 14, 14),
					BattleHud.runCommand(210 + slot2), colorTint, 0);
			colorTint[0] = 0;
			colorTint[1] = 0;
			colorTint[2] = 0;
			colorTint[3] = alpha;
			GameLoader.setFont(FightMenu.miniFont);
			if (scoreText) {
				colorTint[0] = 0.9F;
				colorTint[1] = 0.9F;
				colorTint[2] = 0.2F;
				GameLoader.platform.drawSpriteAt(FightMenu.starTextures[fighterInfo.liked & 1], GameLoader.quad(rect.left, rect.top, 9, 9), null, colorTint, 0);
				rect.left += 12;
			}
			if (fighterInfo.title != null)
				GameLoader.drawText(fighterInfo.title, rect, colorTint, 0, 0.65f);
			rect.left = x;
			rect.top += 20;
		}
	}

	/**
	 * Scratch colour shared by every draw helper; each overwrites the channels it needs, so
	 * nothing in it carries over between calls.
	 */
	private static float[] colorTint = new float[4];

	/**
	 * Sent to the peer as message type 5: entry 0 is the local result choice, entry 1 counts the
	 * frames in which the choices were settled.
	 */
	static byte[] winCounts = new byte[2];

	private static final String localize(String s) {
		return FightMenu.localize(s);
	}

	/**
	 * Returns the first row whose selected item's key contains key as a substring, so row order
	 * decides between overlapping keys. With no match it reports the error and returns null; every
	 * caller here checks for null.
	 */
	private ChoiceList findValue(String key) {
		for (ChoiceList value : values)
			if (value.selectedItem.key.contains(key))
				return value;
		GameLoader.showError("Invalid Value ID:" + key);
		return null;
	}

	/**
	 * Places the local player's card left when playerId is 0 and right otherwise. lx and rx mirror
	 * the widget-4 slide: posX 160 gives lx 20 and rx 185. gameMode below 2 shows online profiles,
	 * otherwise the players' reports.
	 */
	private void drawReadyPanel() {
		int lx = (int) (Widget.widgets[4].posX - 140.0F);
		int rx = (int) (345.0F - Widget.widgets[4].posX);
		int sp = Widget.widgets[1].parentId;
		if (MultiplayerSession.gameMode < 2) {
			drawPlayerScore(MultiplayerSession.localPlayer, MultiplayerSession.localPlayer.playerId == 0 ? lx : rx, 12, 120, 90, 10);
			drawPlayerScore(MultiplayerSession.remotePlayer, MultiplayerSession.localPlayer.playerId == 0 ? rx : lx, 12, 120, 90, 10);
		} else {
			drawReport(FightMenu.activePlayer, MultiplayerSession.localPlayer.connection, MultiplayerSession.localPlayer.playerId == 0 ? lx : rx, 12, 120, 95, 10);
			drawReport(FightMenu.activePlayer ^ 1, MultiplayerSession.remotePlayer.connection, MultiplayerSession.localPlayer.playerId == 0 ? rx : lx, 12, 120, 95, 10);
		}
		if (MultiplayerSession.localPlayer.ready) GameLoader.drawText(localize("READY"), GameLoader.textArea(MultiplayerSession.localPlayer.playerId * 160, 111, 160, 20), null, 3, 0.3f);
		if (MultiplayerSession.remotePlayer.ready) GameLoader.drawText(localize("READY"), GameLoader.textArea(MultiplayerSession.remotePlayer.playerId * 160, 111, 160, 20), null, 3, 0.3f);

		// The lower of the two pings picks a signal cell: stage = p / 127 clamped to 0..4, e.g.
		// 300 gives 2 and 700 gives 4; 0 or less also gives 4. Each stage is a 60-tall cell at
		// stage * 60.
		int p = Math.min(MultiplayerSession.localPlayer.pingTime, MultiplayerSession.localPlayer.peerPing);
		int stage = p <= 0 ? 4 : Math.max(0, Math.min(4, p / 127));
		GameLoader.drawBox(sp, GameLoader.textArea(146, lx - 10, 32, 30, 0), GameLoader.textArea(950, stage * 60, 72, 60, 1), null);
		String t = p + localize("");
		GameLoader.setFont(FightMenu.miniFont);
		GameLoader.drawText(t, GameLoader.textArea(5, 0, 320, 235, 0), null, 8, 0.2f);
		GameLoader.drawBox(sp, GameLoader.textArea(130, lx + 75, 60, 50, 0), GameLoader.textArea(4, 4, 320, 265, 1), null);
	}

	/**
	 * Shows the ping on screen state 2 (over 320 blue, over 160 highlight, else default), shows a
	 * waiting note over the remote side while the local ready counter is ahead, and applies the
	 * peer's fighter messages.
	 */
	private void drawWaitingStatus() {
		int p = Math.min(MultiplayerSession.localPlayer.pingTime, MultiplayerSession.localPlayer.peerPing);
		if (FightMenu.screenState == 2) {
			String t = p + "";
			GameLoader.setFont(FightMenu.miniFont);
			GameLoader.drawText(t, GameLoader.textArea(5, 5, 320, 240, 0), p > 320 ? Platform.colorBlue : (p > 160 ? Platform.colorHighlight : null), 0, 0.2f);
		}
		byte[] replayInfo = MultiplayerSession.getRemoteInput();
		int localPlayer = MultiplayerSession.localPlayer.playerId;
		int remotePlayer = MultiplayerSession.localPlayer.playerId ^ 1;
		if (FightMenu.fighterReady[localPlayer] > 0 && FightMenu.fighterReady[localPlayer] > FightMenu.fighterReady[remotePlayer]) {
			GameLoader.setFont(FightMenu.impactFont);
			Rect rect = GameLoader.textArea(remotePlayer * 180 + 10, 0, 130, 240);
			GameLoader.drawText(localize("WAITING\rOTHER\rPLAYER"), rect, GameLoader.tint(1, 1, 1, FightMenu.pulseA * 0.7F + 0.3F), 3, 0.75F);
		}
		// check and use the received fighter:
		if (FightMenu.fighterReady[localPlayer] > 0 && FightMenu.fighterReady[remotePlayer] == 0 && replayInfo[0] > 0 && replayInfo[0] < 3
				&& replayInfo[1] >= 0 && replayInfo[1] < FightMenu.spriteTable.length && replayInfo[1] < FightMenu.portraitTable.length) {
			// Message layout: byte 0 type (1 or 2), 1 fighter index, 2 style bits, 3 variant, 4
			// colour, 5 handicap, 6 skill level, and a loadout read from byte 7.
			FightMenu.sprites[remotePlayer] = FightMenu.spriteTable[replayInfo[1]];
			FightMenu.portraits[remotePlayer] = FightMenu.portraitTable[replayInfo[1]];

			BattleState.current.fighterIds[remotePlayer] = replayInfo[1];
			BattleState.current.colorIds[remotePlayer] = replayInfo[4];
			BattleState.fighters[remotePlayer].styleBits = replayInfo[2];
			BattleState.fighters[remotePlayer].variant = replayInfo[3];
			BattleState.fighters[remotePlayer].handicap = replayInfo[5];
			BattleState.fighters[remotePlayer].skillLevel = replayInfo[6];

			FightMenu.readLoadout(BattleState.current.loadouts[remotePlayer], replayInfo, 7);
			FightMenu.loadFighter(replayInfo[1], remotePlayer, 0);
		} else if (FightMenu.fighterReady[localPlayer] > 1 && FightMenu.fighterReady[remotePlayer] == 1 && replayInfo[0] == 2) {
			// A type-2 message after the remote fighter is known: from player 0 byte 15 sets the
			// stage, from player 1 byte 14 sets the random seed; byte 13 carries style bits, then
			// the remote side is marked ready.
			if (remotePlayer == 0) BattleState.current.stageIndex = replayInfo[15];
			else {
				FightMenu.randomSeed = replayInfo[14];
				GameLoader.showError("RANDSEED0:" + (int) replayInfo[14]);
			}
			FightMenu.activeSide = remotePlayer;
			FightMenu.fighters[remotePlayer].styleBits = replayInfo[13];
			// Only on player 1's device are the remote side's widgets 40 + 2 * side and 41 + 2 *
			// side hidden.
			if (localPlayer != 0) {
				Widget.hide(remotePlayer * 2 + 40);
				Widget.hide(remotePlayer * 2 + 41);
			}
			FightMenu.onFighterReady(remotePlayer);
		}
	}

	/**
	 * Draws a stats bar: the report label, four stats 51 units apart, an optional perk name and
	 * the counter total. Values reaching the cap are highlighted: 25 per stat (40 for counters)
	 * while health is below 1201, otherwise 99.
	 */
	private void drawStatsPanel() {
		float[] noColor = null;
		GameLoader.platform.drawSpriteAt(Platform.uiTexture, GameLoader.quad(0, 190, 320, 40), GameLoader.texQuad(0, 620, 256, 185), null, 0);
		Rect rect = GameLoader.textArea(5, 176, 320, 20);
		GameLoader.setFont(FightMenu.miniFont);
		GameLoader.drawText(BattleState.current.report.label, rect, Platform.colorHighlight, 2, 0.3F);
		rect.top = 200;
		for (int i = 0; i < 4; i++) {
			GameLoader.setFont(FightMenu.symbolFont);
			GameLoader.drawText(BattleState.statNames[i], rect, null, 2, 0.8f);
			rect.left += 28;
			GameLoader.setFont(FightMenu.miniFont);
			int max = BattleState.current.report.health < 1201 ? 25 : 99;
			float[] color = BattleState.current.report.params[i] >= max ? Platform.colorHighlight : null;
			GameLoader.drawText(String.valueOf(BattleState.current.report.params[i]), rect, color, 2, 0.4f);
			rect.left += 23;
		}
		if (BattleState.current.report.params[5] >= 100) {
			String name = BattleState.perkNames[BattleState.current.report.params[5] - 100].text;
			GameLoader.drawText(name, rect, Platform.colorHighlight, 2, 0.2f);
			float left = rect.left;
			// Moves the next text past the perk name, measured at the 0.2 scale plus a 10-unit
			// gap.
			rect.left = GameLoader.platform.measureText(name) * 0.2f + 10 + left;
		}
		int counters = BattleState.current.report.params[3] / 5;
		int stars = BattleState.current.report.params[4] + counters;
		if (stars > 0) {
			float[] color = stars >= (BattleState.current.report.health < 1201 ? 40 : 99) ? Platform.colorHighlight : noColor;
			// drawText's return value advances rect.left past the drawn text.
			rect.left += GameLoader.drawText(localize("Counter+%") + stars, rect, color, 2, 0.2f);
		}
	}

	/**
	 * Handles result screen states 21, 13 and 22. On 22 it also settles the after-match choice:
	 * offline straight from resultChoice, online only after both sides have agreed for enough
	 * frames.
	 */
	private void drawResultScreen() {
		if (FightMenu.screenState == 21) {
			boolean personalMode = (BattleState.current.mode == 1041);

			if (personalMode) FightEngine.drawScene();
			GameLoader.setFont(FightMenu.oreFont);
			// The winner matching activeSide shows a losing title; report.shield 1 selects the
			// other losing text.
			if (BattleState.current.winner == FightMenu.activeSide) {
				GameLoader.drawText(BattleState.current.report.shield == 1 ? localize("YOU LOST YOUR SOUL") : localize("YOU LOSE"),
						GameLoader.textArea(0, 37, 320, 20), Platform.colorBlue, 1, 0.8F);
			} else {
				GameLoader.drawText(localize("PICK YOUR REWARD"),
						GameLoader.textArea(0, 40, 320, 20), Platform.colorHighlight, 1, 0.8F);
			}
			String message = "";
			// e.g. health 301 leaves 1 and shows the save-point message; any rewardText takes its
			// place.
			if (personalMode && (BattleState.current.report.health % 100) == 1) message = localize("SAVE POINT REACHED!");
			if (FightMenu.rewardText.length() > 0) {
				message = FightMenu.rewardText;
				// The reward is granted once, on a frame where pulseA exceeds 0.5, and rewardId is
				// cleared so it isn't granted again.
				if (FightMenu.rewardId > 0 && FightMenu.pulseA > 0.5f) {
					FightEngine.grantReward(FightMenu.rewardId);
					FightMenu.rewardId = 0;
				}
			}

			if (message.length() > 0)
				GameLoader.drawText(message, GameLoader.textArea(0, 180, 320, 20), FightMenu.tint(0.5F, 1, 1, FightMenu.pulseA), 1, 0.5f);

		} else if (FightMenu.screenState == 13) {
			BattleHud.fighter1 = BattleState.fighters[0];
			BattleHud.fighter2 = BattleState.fighters[1];
			FightEngine.drawScene();
			GameLoader.fillRect(0, 0, 320, 240, GameLoader.tint(0, 0, 0, 0.75F));
		} else if (FightMenu.screenState == 22) {
			FightEngine.drawScene();
			String title = "";
			// A negative nextScreen means no screen is queued; only then are choices acted on.
			if (FightMenu.nextScreen < 0) {
				GameLoader.setFont(FightMenu.impactFont);
				title = BattleState.current.winner == 2 ? localize("DRAW GAME") :
					localize("PLAYER ") + (BattleState.current.winner + 1) + localize(" WINS");
				int choice;
				if (MultiplayerSession.sessionState > 0) {
					int myChoice = MultiplayerSession.localPlayer.resultChoice;

					byte[] msg = MultiplayerSession.getRemoteInput();
					winCounts[0] = (byte) MultiplayerSession.localPlayer.resultChoice;
					int opponentChoice;
					// The peer's choice is taken only while the counter is still 0, so its first
					// reported choice sticks.
					if (msg[0] == 5 && winCounts[1] == 0) {
						MultiplayerSession.remotePlayer.resultChoice = msg[1];
						opponentChoice = msg[1];
					} else {
						opponentChoice = MultiplayerSession.remotePlayer.resultChoice;
					}
					// Counts frames in which both sides chose or either chose 3; the counter is
					// sent every frame.
					if ((myChoice > 0 && opponentChoice > 0) || myChoice == 3 || opponentChoice == 3) winCounts[1]++;
					MultiplayerSession.queueInput(5, winCounts, -1);
					GameLoader.setFont(FightMenu.oreFont);
					title = BattleState.current.winner == MultiplayerSession.localPlayer.playerId ? localize("YOU WIN")
							: (BattleState.current.winner == 2 ? localize("DRAW GAME")
							: localize("YOU LOSE"));
					// Tags each row with the name of the player who chose it; when both chose the
					// same row the opponent's name wins.
					for (int i = 0; i < count; i++) {
						if (opponentChoice > 0 && opponentChoice == i + 1)
							values[i].tag = MultiplayerSession.remotePlayer.playerName;
						else if (myChoice > 0 && myChoice == i + 1)
							values[i].tag = MultiplayerSession.localPlayer.playerName;
						else
							values[i].tag = null;
					}
					// e.g. frameDelay 4 needs more than 20 counted frames; then the larger of the
					// two choices is taken.
					if (winCounts[1] > MultiplayerSession.frameDelay * 5) choice = Math.max(myChoice, opponentChoice);
					else choice = 0;
				} else
					choice = MultiplayerSession.localPlayer.resultChoice;
				// Both choices are cleared so the switch runs only once per decision.
				if (choice > 0) {
					MultiplayerSession.localPlayer.resultChoice = 0;
					MultiplayerSession.remotePlayer.resultChoice = 0;

					switch (choice) {
					case 1:
						FightEngine.startMatch();
						FightMenu.changeScreen(0);
						break;
					case 2:
						if (MultiplayerSession.sessionState > 0) {
							MultiplayerSession.sessionState = 0;
							FightMenu.changeScreen(11);
						} else {
							FightMenu.changeScreen(2);
						}
						break;
					case 3:
						if (MultiplayerSession.sessionState > 0) {
							FightMenu.rematchName = MultiplayerSession.remotePlayer.playerName;
							FightMenu.changeScreen(11);
						} else FightMenu.changeScreen(1);
						break;
					default:
						break;
					}
				}
			}
			GameLoader.drawText(title,
					GameLoader.textArea(0, 37, 320, 20), BattleState.current.winner == MultiplayerSession.localPlayer.playerId ? Platform.colorRed : Platform.colorBlue, 1, 0.8F);

			GameLoader.platform.drawSpriteAt(Platform.uiTexture, GameLoader.quad(5, 150, 140, 80), GameLoader.texQuad(0, 590, 256, 215), null, 0);
			GameLoader.setFont(FightMenu.miniFont);
			GameLoader.platform.drawText(localize("Statistics"), GameLoader.quad(10, 151, 120, 80), Platform.colorHighlight, 0, 0, 0.18f);
			Rect rect = GameLoader.textArea(10, 162, 320, 20);
			// draw players joint scores line:
			for (int i = 0; i < 2; i++) {
				GameUnit fs = BattleState.fighters[i];
				GameLoader.setFont(FightMenu.impactFont);
				GameLoader.drawText(MultiplayerSession.sessionState > 0 ? (i == MultiplayerSession.localPlayer.playerId ? MultiplayerSession.localPlayer.playerName : MultiplayerSession.remotePlayer.playerName) : localize("PLAYER") + (i + 1), rect, i == 0 ? Platform.colorRed : Platform.colorBlue, 2, 0.5f);
				rect.top += 14;
				textBuffer.setLength(0);
				textBuffer.append(localize("")).append(fs.wins).append(localize(""))
						.append(fs.losses);
				if (fs.draws > 0) textBuffer.append(localize("")).append(fs.draws);

				// Integer percent of all fights, e.g. 3 wins, 1 loss and 0 draws give 75.
				int ratio = fs.wins * 100 / (fs.wins + fs.losses + fs.draws);

				textBuffer.append(" &5%").append(ratio).append(" &7").append(fs.perfects).append(localize(""));

				GameLoader.drawText(textBuffer.toString(), rect, null, 2, 0.5f);
				rect.left = 10;
				rect.top += 20;
			}
		}
	}

	/**
	 * Does nothing while widget 0 is inactive or on screen state 17. State 3 shows one of eight
	 * images, changing every 8 frames (frame 70 gives 70 / 8 % 8 = 0); other states scroll the
	 * clouds and count down the intro timer.
	 */
	private void updateBackground() {
		if (!Widget.isActive(0) || FightMenu.screenState == 17) return;
		if (FightMenu.screenState == 3) Widget.widgets[0].parentId = ScriptEngine.imageTable[(int) ((BattleState.frameCount / 8L) % 8L)];
		else {
			Rect rect = Widget.widgets[0].hitRects[0];
			FightMenu.cloudX += cloudDriftX;
			// The mask wraps the cloud position into 0..1023, matching the 1024-wide hit rect.
			FightMenu.cloudX &= 1023;
			FightMenu.cloudY += cloudDriftY;
			FightMenu.cloudY &= 1023;
			rect.left = FightMenu.cloudX;
			rect.top = FightMenu.cloudY;
			rect.width = 1024;
			rect.height = 1024;
			// The timer drops by 1 + speed per frame; on expiry it restarts at 200..500 and each
			// axis gets a random sign times randomInt(1, 3).
			cloudTimer -= 1 + BattleState.current.speed;
			if (cloudTimer <= 0) {
				cloudTimer = GameLoader.randomInt(200, 500);
				cloudDriftX = (2 * GameLoader.randomInt(0, 1) - 1) * GameLoader.randomInt(1, 3);
				cloudDriftY = (2 * GameLoader.randomInt(0, 1) - 1) * GameLoader.randomInt(1, 3);
			}
			if (FightMenu.introTimer > 0) {
				FightMenu.introTimer--;
				// On reaching 0 the timer is set to -1, so onIntroDone runs once and counting
				// stops.
				if (FightMenu.introTimer == 0) {
					FightMenu.introTimer = -1;
					FightMenu.onIntroDone();
				}
			}
		}
	}

	// 128: outside the rows, 1: selection changed, 0: the selected row was clicked
	int hitTest(float x, float y) {
		// Works in panel-local space; the row is (y - scrollOffset) / rowHeight, e.g. rowHeight
		// 20, scrollOffset -40 and y 10 give row 2. y isn't checked against height, only against
		// the row count.
		x -= originX;
		y -= originY;
		if (x < 0 || x >= width) {
			return 128;
		}
		int index = (int) ((y - scrollOffset) / rowHeight);
		if (index < 0 || index >= count) {
			return 128;
		}
		// With touch controls and an editTarget set, a tap on the selected row still counts as a
		// change. Moving widget 1 to -320 lets draw slide the arrow back in.
		if (selected != index || FightMenu.editTarget != null && Platform.touchControls) {
			selected = index;
			GameLoader.playSound(27);
			if (Widget.isActive(1)) {
				Widget.widgets[1].posX = -320;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Key codes: 1 activates the selected row (-101 when there are no rows), 2 to 4 return -102 to
	 * -104, 5 and 6 cycle the row's option, 7 and 8 move the selection. Keys above 4 are ignored
	 * when count is 0. Zero or negative keys take the touch path. 128 means nothing happened.
	 */
	public int handleInput(float x, float y, int key) {
		int result = 128;
		if (key > 0) {
			if (count > 0 || key <= 4) {
				switch (key) {
				case 1:
					result = count > 0 ? moveSelection(1) : -101;
					break;
				case 2:
				case 3:
				case 4:
					result = -100 - key;
					break;
				case 5: // previous option
					// Rows with no items ignore cycling; the index wraps, so from 0 it goes to
					// itemCount - 1.
					if (values[selected].itemCount != 0) {
						values[selected].selectedIndex--;
						if (values[selected].selectedIndex < 0) {
							values[selected].selectedIndex = values[selected].itemCount - 1;
						}
						GameLoader.playSound(24);
						FightMenu.applySetting(values[selected].dataType, values[selected].selectedIndex);
						result = selected;
					}
					break;
				case 6: // next option
					if (values[selected].itemCount != 0) {
						values[selected].selectedIndex++;
						if (values[selected].selectedIndex >= values[selected].itemCount) {
							values[selected].selectedIndex = 0;
						}
						GameLoader.playSound(24);
						FightMenu.applySetting(values[selected].dataType, values[selected].selectedIndex);
						result = selected;
					}
					break;
				case 7:
					GameLoader.playSound(27);
					selected = Math.max(0, selected - 1);
					break;
				case 8:
					GameLoader.playSound(27);
					// count - 1 is safe here because this key needs count > 0.
					selected = Math.min(count - 1, selected + 1);
					break;
				default:
					break;
				}
			}
		} else {
			int hit = hitTest(x, y);
			if (hit != 0) {
				// A tap that changes the selection returns the new index; a tap on the already
				// selected row activates it like key 1.
				if (hit == 1)
					result = selected;
			} else
				result = moveSelection(1);
		}
		return result;
	}

	/**
	 * Applies row activation: rows with no items just play a sound and return their index;
	 * single-item rows run an action (key rebind or tag entry) and return 128; other rows step by
	 * z with wrap-around, apply the setting and return the row.
	 */
	int moveSelection(int z) {
		int result;
		ChoiceList value = values[selected];
		if (value.itemCount <= 0) {
			GameLoader.playSound(21);
			result = value.selectedIndex;
		} else if (value.itemCount == 1) {
			if (FightMenu.screenState == 12 && selected >= 2) {
				// Rebind rows start at row 2; e.g. without a keyboard the allowed offsets are
				// 4..10, so row 5 (offset 3) is refused with sound 32.
				int min = !Platform.keyboardConnected ? 4 : 0;
				int max = Platform.keyboardConnected && Platform.deviceCaps[Platform.deviceIndex] >= 2 ? 13 : 11;
				if (selected - 2 < min || selected - 2 >= max) {
					GameLoader.playSound(32);
				} else {
					FightMenu.rebindRow = selected;
					Platform.pendingKey = -1;
					// a row of its own: key labels are shared symbols, which another row may show
					value.items[0] = Symbol.create("" + localize("Press a ") + (!Platform.keyboardConnected ? localize("Button...")
							: localize("Key...")));
				}
			} else if (value.items == FightMenu.gamerIdOptions) {
				// Tag entry opens only while the player name or the pending tag is still empty.
				if (FightMenu.playerName.length() != 0 && FightMenu.pendingTag.length() != 0)
					GameLoader.playSound(32);
				else
					FightMenu.startInput(localize("ENTER YOUR FIGHTERTAG:"), FightMenu.playerName, 2, 15);
			}
			result = 128;
		} else {
			value.selectedIndex += z;
			if (value.selectedIndex >= value.itemCount)
				value.selectedIndex = 0;
			if (value.selectedIndex < 0)
				value.selectedIndex = value.itemCount - 1;
			FightMenu.applySetting(value.dataType, value.selectedIndex);
			GameLoader.playSound(24);
			result = selected;
		}
		return result;
	}

	public String getValueText(String key) {
		ChoiceList value = findValue(key);
		// The selected item's key, or "" when no row matches.
		return value != null ? value.items[value.selectedIndex].key : "";
	}

	public void resetValues() {
		for (int i = 0; i < count; i++)
			values[i].selectedIndex = savedFrames[i];
	}

	/**
	 * Each row's dataType packs panel and row, e.g. id 3 and row 5 give (3 << 8) | 5 = 773.
	 * maxScroll uses the current rowHeight: 12 rows of 20 in height 200 give 40. count must not
	 * exceed items.length.
	 */
	public void init(int id, ChoiceList[] items, int count) {
		this.id = id;
		values = items;
		this.count = count;
		savedFrames = new int[count];
		for (int i = 0; i < count; i++) {
			savedFrames[i] = items[i].selectedIndex;
			items[i].dataType = (id << 8) | i;
		}

		maxScroll = (int) Math.max(0, count * rowHeight - height);
	}

	public void setValue(String key, int newFrame) {
		ChoiceList value = findValue(key);
		// The index is stored unchecked and is later used to index items when drawing.
		if (value != null)
			value.selectedIndex = newFrame;
	}

	/**
	 * Exact match against the first itemCount keys; with no match the selection stays as it was.
	 */
	public void setValueByText(String key, String newValue) {
		ChoiceList value = findValue(key);
		if (value != null) {
			for (int i = 0; i < value.itemCount; i++) {
				if (value.items[i].key.equals(newValue)) {
					value.selectedIndex = i;
					return;
				}
			}
		} // value found
	}

	public void setOptions(String key, Symbol[] options, int newCount) {
		ChoiceList value = findValue(key);
		if (value != null) {
			// selectedIndex is kept, so it may point past the new itemCount.
			value.items = options;
			value.itemCount = newCount;
		}
	}

	public int getValueIndex(String key) {
		ChoiceList value = findValue(key);
		// -1 when no row matches.
		return value != null ? value.selectedIndex : -1;
	}

	public ChoiceList getValue(int i) {
		return values[i];
	}

	public void draw() {
		updateBackground();
		Widget.setVisible(0, true);
		drawResultScreen();
		Widget.setVisible(2, true);
		Widget.setVisible(3, true);
		Widget.setVisible(4, true);

		int slide = (int) (Widget.widgets[4].posX);
		// Centred panels start half a width left of the slide position; others start at originX -
		// 160, both then shifted by widget 4's slide.
		float x = (align & 1) != 0 ? -width / 2 : originX - 160;
		x += slide;
		float y = originY;
		y += scrollOffset;
		// Rows above the top edge show a pulsing indicator near the top.
		if (y < 0 && (count > 0 || FightMenu.isMenuState(10) || FightMenu.isMenuState(28))) {
			GameLoader.setFont(FightMenu.symbolFont);
			GameLoader.drawText("",
					GameLoader.textArea(originX - 20, originY - 16, 16, 16), GameLoader.tint(1, 1, 1, 0.2F + 0.8F * FightMenu.pulseA), 0,
					0.5F);
		}
		if (Widget.isActive(1)) {
			// sin over 0..pi of a 1500 ms cycle, so alpha rises from 0.7 to 1 and back every 1.5
			// seconds.
			float alpha = (float) Math.sin(GameLoader.now() % 1500L * 3.141592F / 1500.0F) * 0.3F + 0.7F;
			Widget arrow = Widget.widgets[1];

			// The arrow slides in 20 units per frame up to -60 and sits beside the middle of the
			// selected row.
			arrow.posX = Math.min(arrow.posX + 20, -60);
			arrow.offsetX = Widget.widgets[4].posX - 160;
			arrow.offsetY = originY + selected * rowHeight + rowHeight / 2 - 3;
			arrow.offsetY += scrollOffset;
			arrow.colorValues[0] = alpha;
			arrow.colorValues[1] = alpha;
			arrow.colorValues[2] = alpha;
			arrow.draw(true);
		}
		if (Widget.widgets[4].visible) {
			float[] color = GameLoader.tint(1, 1, 1, 1);
			GameLoader.setFont(FightMenu.miniFont);
			// Stops after count rows or once a row would start at 240 or below.
			for (int i = 0; i < count && y < 240; y += rowHeight, i++) {
				ChoiceList value = values[i];
				// Rows with a negative itemCount are drawn dim; flagsB above 2 takes a colour from
				// clickZones; otherwise the selected row is dark (0.1) and the others white.
				if (value.itemCount < 0) {
					GameLoader.copy4(color, Platform.colorDim);
				} else {
					if (value.flagsB > 2)
						GameLoader.copy4(color, FightMenu.clickZones[value.flagsB]);
					else {
						float shade = i == selected ? 0.1F : 1.00F;
						color[0] = shade;
						color[1] = shade;
						color[2] = shade;
					}
					// Fades rows at both edges, e.g. originY 40, height 160, rowHeight 20 and y
					// 190 give 1 - (210 - 200) / 20 = 0.5.
					color[3] = Math.min(1, Math.max(0, y / rowHeight));
					color[3] = Math.max(0,
							Math.min(color[3], 1 - (rowHeight + y - (originY + height)) / rowHeight));
				}
				float scale = itemScale * (i == selected ? 1.1F : 1F);
				if (i == hoverIndex)
					scale *= 1.20F;
				if (i == selected && !Platform.touchControls) {
					if (y < originY)
						scrollOffset += 4;
					else if (y + rowHeight > originY + height)
						scrollOffset -= 4;
				}
				Rect rect = GameLoader.textArea(x, y, width, rowHeight, 0);
				// A negative flagsA means the flag hasn't been looked up: a code longer than two
				// characters loads a flag from its first two letters, otherwise 0 is stored so the
				// lookup doesn't repeat.
				if (value.flagsA < 0) {
					String fCode = MultiplayerSession.localPlayer.getStringOr("" + i, "ZZ");
					value.flagsA = fCode.length() > 2 ? GameLoader.platform.loadTexture("flags/" + GameLoader.toLower(fCode.substring(0, 2)), false, 0) : 0;
				}
				if (value.flagsA > 0) {
					GameLoader.drawBox(value.flagsA, GameLoader.textArea(x, y + 1, rowHeight, rowHeight, 1), null, null);
					rect.left += rowHeight + 2;
				}
				// Rows with items show the label on the left and the selected item on the right.
				GameLoader.drawText(value.selectedItem.text, rect, color, value.itemCount > 0 ? 2 : align, scale);
				if (value.itemCount > 0 && value.selectedIndex >= 0)
					GameLoader.drawText(value.items[value.selectedIndex].text, rect, color, 6, scale);
				if (value.tag != null) {
					float xPos = Widget.widgets[4].posX;
					if ((align & 1) == 0) xPos += scale * GameLoader.platform.measureText(value.selectedItem.text) + originX + 2 - 160;
					else xPos += scale * GameLoader.platform.measureText(value.selectedItem.text) * 0.6f - 2;
					drawTitle(value.tag, xPos, rect.top, 1, 0.8F);
				}
			}

			// The selected row's help text goes in a box at the bottom left, or higher and more
			// central in mode 1041.
			if (selected >= 0 && selected < count && (values[selected].label != null)
					&& (values[selected].label).length() > 0) {
				int xc = 10, yc = 180;
				if (BattleState.current.mode == 1041) {
					xc = 130;
					yc = 70;
				}
				GameLoader.fillRect(xc, yc, 180, 50, GameLoader.tint(0, 0, 0, 0.75F));
				GameLoader.setFont(FightMenu.miniFont);
				GameLoader.drawText(values[selected].label, GameLoader.textArea((float) xc + 5, (float) yc + 5, 170, 40),
						Platform.colorDim, 16, 0.9F);
			}
		}
		Widget.drawRange(9, 30, true);

		// draw status info:
		if (FightMenu.screenState == 2 && (FightMenu.fighterReady[0] < 0 || FightMenu.fighterReady[1] < 0)) {
			// Dims the screen on state 2 while either fighterReady is negative; it is drawn
			// between widgets 9..30 and 31..60, so it covers only the first range.
			GameLoader.fillRect(0, 0, 320, 240,
					GameLoader.tint(0, 0, 0, 0.5F));
		}
		Widget.drawRange(31, 60, true);
		if (FightMenu.screenState == 11) {
			drawPlayerScore(MultiplayerSession.localPlayer, (int) (350.0F - Widget.widgets[4].posX), 10, 120, 85, 10);
			if (MultiplayerSession.localPlayer.getIntProperty("ONLINE") > 1) {
				GameLoader.setFont(FightMenu.miniFont);
				GameLoader.drawText(MultiplayerSession.localPlayer.getIntProperty("ONLINE") + localize(" Players Online"),
						GameLoader.textArea(3, 2, 318, 20, 0), null, 0, 0.2f);
			}
		} else if (FightMenu.screenState != 23 && FightMenu.screenState != 24 && FightMenu.screenState != 32) {
			// States 23, 24 and 32 skip these views and show the report card branch further down.
			if (FightMenu.screenState == 14) {
				drawReadyPanel();
			} else if (FightMenu.screenState == 10) {
				// a command list page: each move's name, its notation and description
				if (FightMenu.currentMove != null)
					drawTextGroup(FightMenu.currentMove, x - 10, y - 4);
			} else if (FightMenu.screenState == 28) {
				drawListWithEmpty(FightMenu.replays, x - 10, y - 4, localize("NO LOGGED FIGHTS FOUND"),
						true);
			} else if (FightMenu.screenState == 31) {
				drawListWithEmpty(FightMenu.filteredReplays, x - 10, y - 4, localize("NO REPLAYS FOUND"),
						true);
			} else if (FightMenu.screenState == 27) {
				// the leaderboard's players
				drawCardList(FightMenu.entries, x, y);
			} else if (FightMenu.screenState == 26) {
				float[][] areas = Platform.menuRects;
				int[] values = Platform.keyMap[0];
				GameLoader.setFont(FightMenu.colorFont);
				for (int i = 0; i < Platform.menuRects.length; i++) {
					// altKeys gives each area's action: 0 is movement, other non-negative values
					// take the name of the first key from index 1 whose keyMap entry matches, and
					// negatives or unmatched actions stay "Unused". The local values here hides
					// the field.
					int actionId = Platform.altKeys[i];
					String label = localize("Unused");
					if (actionId == 0) label = localize("Movement");
					else if (actionId >= 0) {
						for (int k = 1; k < values.length; k++)
							if (values[k] == actionId) {
								label = Platform.keyNames[FightMenu.fighterIndexMap[k]];
								break;
							}
					} else {
						label = localize("Unused");
					}

					GameLoader.platform.drawText(label,
							GameLoader.quad(areas[i][0] + Widget.widgets[2].posX
									- 360.0F, areas[i][1] + 15,
									areas[i][2], areas[i][3]), null, 0, 0, 1);
				}
			} else if (FightMenu.screenState == 25) {
				// Credit-style scroll: lines start at cameraX, which drops 1 per frame, and below
				// -640 the screen changes to 1.
				GameLoader.setFont(FightMenu.impactFont);
				Rect rect = GameLoader.textArea(10, FightMenu.cameraX, 300, 240);
				for (int i = 0; rect.top < 240 && i < BattleState.textLineCount; i++) {
					GameLoader.drawText(BattleState.textLines.strings[i], rect, null, 0, 0.5F);
					rect.top += 12;
				}
				FightMenu.cameraX -= 1;
				if (FightMenu.cameraX < -640) FightMenu.changeScreen(1);
			} else if (BattleState.current.mode == 2048 && FightMenu.fighterReady[FightMenu.activePlayer] == 1) {
				// For mode 2048 while the active player's fighterReady is 1, draws one bar per
				// custom stat, stats[i] wide, with a colour scaled by stats[i] * 0.08 and a
				// pulsing frame on optionCursor.
				int[] stats = FightMenu.customStats;
				int xPos = (int) (260 - Widget.widgets[2].posX - 80 + 210);
				GameLoader.platform.drawSpriteAt(Platform.uiTexture, GameLoader.quad(xPos - 5, 40, 110, stats.length * 18 + 13), GameLoader.texQuad(0, 618, 256, 180), null, 0);
				int yPos = 55;
				for (int i = 0; i < stats.length; i++) {
					GameLoader.setFont(FightMenu.impactFont);
					GameLoader.drawText(BattleState.colorOptionLabels[i].text, GameLoader.textArea(xPos, yPos - 9, 100, 10), null, 0, 0.3F);
					GameLoader.platform.drawSpriteAt(BattleHud.textureId, BattleState.quad(xPos, yPos, 100, 6), BattleHud.runCommand(142), null, 0);
					GameLoader.platform.drawSpriteAt(BattleHud.textureId, BattleState.quad(xPos, yPos, stats[i], 6), BattleHud.getScaledColor(143, stats[i] * 0.08F), null, 0);
					if (i == FightMenu.optionCursor) GameLoader.platform.drawSpriteAt(BattleHud.textureId, BattleState.quad(xPos - 1, yPos - 1, 102, 8), BattleHud.runCommand(143), BattleState.tint(1, 1, 1, BattleState.pulseA * 0.6F), 1024);
					GameLoader.drawText(String.valueOf(stats[i]), GameLoader.textArea(xPos, yPos, 100, 6), null, 3, 0.25F);
					yPos += 18;
				}
			} else if (FightMenu.fighterReady[0] > 0 && FightMenu.fighterReady[1] > 0) {
				// Both fighters use the x derived from fighter 0's widget and sprite offset;
				// widgets 41 and 43 in state 1 decide which are drawn.
				int fighterX = (int) (Widget.widgets[BattleState.current.fighterIds[0] + 10].posX - BattleState.spriteOffsets[BattleState.current.fighterIds[0]][0]);
				if (Widget.widgets[41].state == 1)
					FightEngine.drawFighter(FightMenu.fighters[0], fighterX, 180);
				if (Widget.widgets[43].state == 1)
					FightEngine.drawFighter(FightMenu.fighters[1], fighterX, 180);
				if (FightMenu.fighterReady[0] == 4 && Platform.touchControls) {
					GameLoader.setFont(FightMenu.symbolFont);
					GameLoader.drawText("", GameLoader.textArea(87, Widget.widgets[31].offsetY - 10, 320, 80), null, 0, 0.65F);
				}
			}
		} else {
			Report report;
			// State 32 shows the report picked in itemMenu, or none when that index is past the
			// reports.
			if (FightMenu.screenState == 32) {
				if (FightMenu.itemMenu.selected < BattleState.current.reports.length)
					report = BattleState.current.reports[FightMenu.itemMenu.selected];
				else
					report = null;
			} else
				report = BattleState.current.report;
			if (report != null && report.slot >= 0)
				drawReport(FightMenu.activePlayer, report, (int) (360.0F - Widget.widgets[4].posX), 10, 110, 95, 10);
		}
		// A pulsing indicator near the bottom marks more rows below, with 8 units of slack.
		if (-scrollOffset < maxScroll - 8 && (count > 0 || FightMenu.isMenuState(10))) {
			GameLoader.setFont(FightMenu.symbolFont);
			GameLoader.drawText("",
					GameLoader.textArea(originX - 20, originY + height - 16, 16, 16), GameLoader.tint(1, 1, 1, 0.2F + 0.8F * FightMenu.pulseA), 0,
					0.5F);
		}
		if (owner != null) {
			GameLoader.setFont(FightMenu.oreFont);
			float titleHeight = GameLoader.titleHeight();
			GameLoader.drawText(owner.text, GameLoader.textArea(originX, 4, width, titleHeight), null, 1, itemScale * 2.5F);
		}
		FightMenu.drawCustomSprites();
		Widget.setVisible(5, true);
		// the queued screen comes once the focus widget's script is over: neither running (1) nor leaving (2)
		if (FightMenu.focusWidget >= 0 && !Widget.isActive(FightMenu.focusWidget) && (Widget.widgets[FightMenu.focusWidget] == null || Widget.widgets[FightMenu.focusWidget].state != 1) && FightMenu.nextScreen >= 0 && FightMenu.pauseFrames == 0)
			FightMenu.enterScreen();
		// Random-opponent picking runs on a frame counter: at 90 it picks a random colour and
		// confirms with key 1, from 96 to 269 it sends a random key 5..8 every 30 frames (120,
		// 150, 180, 210, 240), and at 280 it confirms again and stops. menuFocus points at
		// activeSide only during this step.
		if (FightMenu.randomOpponent > 0) {
			FightMenu.randomOpponent++;
			int s2 = FightMenu.randomOpponent;
			FightMenu.menuFocus = FightMenu.activeSide;
			if (s2 == 90) {
				BattleState.current.colorIds[FightMenu.activeSide] = GameLoader.randomInt(0, 2);
				BattleState.fighters[FightMenu.activeSide].skillLevel = 0;
				FightMenu.pauseFrames = 0;
				FightMenu.handleMenuInput(-1, -1, 1);
			} else if (s2 > 95 && s2 < 270) {
				if (s2 % 30 == 0) {
					FightMenu.pauseFrames = 0;
					FightMenu.handleMenuInput(-1, -1, GameLoader.randomInt(5, 8));
				}
			} else if (s2 == 280) {
				FightMenu.pauseFrames = 0;
				FightMenu.handleMenuInput(-1, -1, 1);
				FightMenu.randomOpponent = 0;
			}
			FightMenu.menuFocus = FightMenu.activeSide ^ 1;
		}
		if (FightMenu.screenState == 2 && FightMenu.timeLimit >= 0) {
			GameLoader.setFont(FightMenu.colorFont);
			float baseLine = Widget.widgets[31].offsetY;
			float fontSize = 1.3F;
			float timeY;
			// When either fighterReady is 4 the time moves 25 units higher in a smaller font.
			if (FightMenu.fighterReady[0] != 4 && FightMenu.fighterReady[1] != 4) timeY = baseLine - 22;
			else {
				timeY = baseLine - 47;
				fontSize = 1F;
			}
			GameLoader.drawText(localize("TIME\r") + FightMenu.timeLimit / 1000, GameLoader.textArea(0, timeY, 320, 20), null, 3, fontSize);
			if (FightMenu.timeLimit > 0 && BattleState.current.timerRunning) {
				// Drops 16 per frame while the timer runs, e.g. 5000 lasts 313 frames; on reaching
				// 0 it sends key 1 once, and the timeLimit > 0 check keeps it from repeating.
				FightMenu.timeLimit = Math.max(0, FightMenu.timeLimit - 16);
				if (FightMenu.timeLimit == 0) {
					FightMenu.pauseFrames = 0;
					FightMenu.handleMenuInput(-1, -1, 1);
				}
			}
		}
		if (MultiplayerSession.sessionState > 0) {
			drawWaitingStatus();
		} else if (FightMenu.statusText.length() > 0) {
			GameLoader.setFont(FightMenu.impactFont);
			Rect rect = GameLoader.textArea(FightMenu.activeSide * 180 + 10, 60, 100, 120);
			GameLoader.drawText(FightMenu.statusText, rect, GameLoader.tint(1, 1, 1, FightMenu.pulseA * 0.25F + 0.75F), 3, 0.5F);
		}

		// Credits show when unlocked or when any remain, on states 13, 23, 29, or 21 with mode bit
		// 0x400.
		if ((Achievement.arcadeCredit.unlocked || BattleState.current.credits > 0)
				&& (FightMenu.screenState == 13 || FightMenu.screenState == 23 || (BattleState.current.mode & 0x400) != 0 && FightMenu.screenState == 21
						|| FightMenu.screenState == 29)) {
			GameLoader.setFont(FightMenu.miniFont);
			GameLoader.drawText(localize("Credits: ") + BattleState.current.credits, GameLoader.textArea(4,
					1, 320, 20), Platform.colorHighlight, 2, 0.2F);
		}
		if (BattleState.current.mode == 1041
				&& BattleState.current.report.health > 0 && (FightMenu.screenState == 13 || FightMenu.screenState == 21))
			drawStatsPanel();
		if (FightMenu.ticker != null) {
			Rect rect = GameLoader.textArea(FightMenu.tickerX, 230, 320, 10);
			GameLoader.fillRect(0, 229, 320, 11, GameLoader.tint(0, 0, 0, 0.7F));
			GameLoader.setFont(FightMenu.impactFont);
			GameLoader.drawText(FightMenu.ticker, rect, null, 2, 0.4F);
			// The ticker moves 0.9 units left per frame and restarts at 320 once it has gone past
			// 0.6 times its width.
			FightMenu.tickerX -= 0.9F;
			if (FightMenu.tickerX < -(FightMenu.tickerWidth * 0.6F)) FightMenu.tickerX = 320;
		}
	}

	public void scroll(float x, float y) {
		// Velocity is half the move since the input two calls back, truncated, e.g. inputs 100,
		// 110, 120 give (120 - 100) * 0.5 = 10. The offset is clamped to -maxScroll..0, and with
		// nothing to scroll the velocity is zeroed.
		scrollVelocity = (int) ((y - lastScrollY) * 0.5f);
		if (maxScroll > 0) {
			scrollOffset = Math.min(Math.max(scrollOffset + scrollVelocity, -maxScroll), 0);
		} else
			scrollVelocity = 0;
		lastScrollY = lastInputY;
		// Sums the horizontal and vertical moves, so callers can tell a drag from a tap.
		dragDistance += Math.abs(x - lastInputX) + Math.abs(y - lastInputY);
		lastInputX = x;
		lastInputY = y;
	}

	public int getCount() {
		// values.length, which may exceed the count of rows in use.
		return values.length;
	}

	public void layout(int layout) {
		// Shrinks rows on wide screens: width 1440 gives 0.5, 640 or less gives 1.
		float factor = Math.min(1, 720.0F / Platform.screenWidth);
		app.io.TextLabel theme = Platform.fonts[layout];
		if (theme.fallback != null) theme = theme.fallback;
		// The rows fill 97.5% of the scaled height; count comes from init, so this must follow it.
		rowHeight = height * factor * 0.975F / count;
		float need = factor * (rowHeight * 0.9f);
		float h = theme.glyphs.lineHeight;
		// The text scale makes one glyph line fill 90% of a row, using the font's fallback when it
		// has one.
		itemScale = need / (theme.scale * h);
		// Centres the rows vertically within height, starting from baseY, and resets all
		// scrolling.
		originY = baseY + (int) (((height - rowHeight * count) / 2f));
		scrollOffset = 0;
		maxScroll = 0;
		lastScrollY = 0;
		scrollVelocity = 0;
	}
}
