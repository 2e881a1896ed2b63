package game;

import app.io.Achievement;
import app.io.Report;
import app.io.ReplayRecord;
import game.io.Room;
import app.io.StringTableGroup;
import app.io.Symbol;
import game.io.Theme;
import app.net.MultiplayerSession;
import app.net.PlayerProfile;
import java.util.Vector;

public class FightPanel {
	private static float cloudDriftX;
	private static float cloudDriftY;
	private static float cloudTimer;

	int id;
	int[] savedFrames;
	int count;
	float anchorX;
	float anchorY;
	float lastInputX;
	float lastInputY;
	float lastScrollY;
	float scrollVelocity;
	float maxScroll;
	float scrollOffset;

	public static float scale = 1.0F;
	private ChoiceList[] values;
	Symbol owner;
	int originX;
	int originY;
	int width;
	int height;
	int selected;
	int baseY;

	float rowHeight;
	float itemScale;
	int align;
	int hoverIndex;

	private void drawReport(int j, Report r, int x, int y, int scaleStep, int stepV, int step) {
		if (r == null || j < 0)
			return;
		Render.useFont(Game.fontSmall);
		platform.draw(Platform.uiTexture, Render.destRect(x - 5, y - 5, scaleStep + 10, stepV + 15), Render.srcRect(0, 590, 256, 215), null, 0);
		Rect rect = Render.rect(x, y - 4, scaleStep, step);
		Render.drawString(r.label, rect, Platform.colorHighlight, 2, 0.2F);
		String label = new StringBuilder(localize("LEVEL ")).append(r.health).toString();
		Render.drawString(label, rect, Platform.colorHighlight, 6, 0.2F);
		rect.top += 1.5F * step;
		String flagFile = "flags/" + MultiplayerSession.countryCode.toLowerCase();
		int flagPage = platform.loadTexture(flagFile, false, 0);
		if (flagPage > 0)
			Render.drawImage(flagPage, Render.layoutRect(x, rect.top - 1, 2 * step, 2 * step, 1), null, null);
		if (r.slot >= 0) {
			Engine.fighters[j].skillLevel = r.params[5] == 107 || r.params[5] == 108 ? 0 : r.slots[6];
			int heroForm = r.params[5] == 107 ? 2 : (r.params[5] == 108 ? 3 : 0);
			Engine.match.fighterIds[j] = r.slot;
			int color = Engine.fighterColor(j, heroForm);
			Game.applySlots(r.slots);
			float avatarSize = step * 1.80f;
			platform.draw(Sprites.sheet, Render.destRect(x + scaleStep - avatarSize, y + step, avatarSize, avatarSize), Atlas.pages[15].frames[210 + r.slot].region(), null, color);
		}
		rect.top += 2 * step;
		drawRow(localize("EXP Points"), String.valueOf((int) r.posX), rect, step);
		Symbol[] statList = Engine.statNames;
		for (int i = 0; i < statList.length; i++) {
			drawRow(statList[i].text, String.valueOf(r.params[i]), rect, step);
		}
		int counter = r.params[3] / 5 + r.params[4];
		drawRow(localize("Counter Bonus"), "+%" + counter, rect, step);
		String skill = r.params[5] >= 100 ? Engine.skillNames[r.params[5] - 100].text : "-";
		drawRow(localize("Skill"), skill, rect, step);
	}

	private void drawPlayerScore(PlayerProfile p, int x, int y, int scaleStep, int stepV, int step) {
		Render.useFont(Game.fontSmall);
		platform.draw(Platform.uiTexture, Render.destRect(x - 5, y - 5, scaleStep + 10, stepV + 15), Render.srcRect(0, 590, 256, 215), null, 0);
		Rect rect = Render.rect(x, y - 4, scaleStep, step);
		Render.drawString(p.playerName, rect, Platform.colorHighlight, 2, 0.2F);
		if (p.sessionC > 0)
			Render.drawString("" + p.sessionC, rect, Platform.colorHighlight, 6, 0.2F);

		rect.top += 1.5F * step;
		if (p.version == 0)
			p.version = platform.loadTexture("flags/" + Render.flagKey(p.country), false, 0);
		if (p.version > 0)
			Render.drawImage(p.version, Render.layoutRect(x, rect.top - 1, 2 * step, 2 * step, 1), null, null);
		if (p.slot >= 0) {
			float avatarSize = step * 1.80f;
			platform.draw(Sprites.sheet, Render.destRect(x + scaleStep - avatarSize, y + step, avatarSize, avatarSize), Atlas.pages[15].frames[210 + p.slot].region(), null, 0);
		}
		rect.top += 2 * step;

		drawRow(localize("SCORE:"), p.score >= 0 ? String.valueOf(p.score) : "?" + localize(""), rect, step);
		drawRow(localize("WINS:"), p.wins >= 0 ? String.valueOf(p.wins) : "?", rect, step);
		drawRow(localize("LOSES:"), p.losses >= 0 ? String.valueOf(p.losses) : "?", rect, step);
		drawRow(localize("WIN RATIO:"), p.ping > 0 ? "%" + String.valueOf(p.wins * 100 / p.ping) : "??", rect, step);
		if (p.lastSeen > 0 && p.ping > 0) {
			drawRow(localize("DISCONNECTS:"), "%" + String.valueOf(p.lastSeen * 100 / p.ping), rect, step);
		} else if (p.draws > 0)
			drawRow(localize("DRAWS:"), String.valueOf(p.draws), rect, step);
		drawRow(localize("SYSTEM:"), p.osName, rect, step);
	}

	static StringBuffer textBuffer = new StringBuffer();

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

	private void drawTextGroup(StringTableGroup text, float xPos, float y) {
		Rect rect = Render.rect(4 + xPos, 10 + y, width - 4, 15);
		for (int i = 0; i < text.size; i++) {
			if (i == selected && !Platform.enableTextFlag) {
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
			switch (head.charAt(0)) {
			case '*':
				head = head.substring(2);
				Render.copyColor(colorTint, Platform.colorGold);
				break;
			case '!':
				Render.copyColor(colorTint, Platform.colorRed);
				break;
			case '#':
				Render.copyColor(colorTint, head.charAt(1) >= '3' ? Platform.colorBlue : Platform.colorRed);
				break;
			default:
				Render.copyColor(colorTint, Platform.colorHighlight);
				break;
			}
			float alpha = 1;
			if (rect.top < 30)
				alpha = Math.max(0, (rect.top - 20) / 15f);
			if (rect.top > 180)
				alpha = Math.max(0, (195 - rect.top) / 15f);
			colorTint[3] = (i == selected ? 0.9F + 0.1F * Core.pulse : 0.75F) * alpha;
			Render.fillRect(rect.left - 4, rect.top - 4, rect.width + 8, 30, colorTint);
			colorTint[0] = 1;
			colorTint[1] = 1;
			colorTint[2] = 1;
			colorTint[3] = alpha;
			Render.useFont(Game.fontMedium);
			Render.drawString(head, rect, colorTint, 0, 0.5f);
			rect.top += 8;
			Render.useFont(Game.fontSymbol);
			Render.drawString(body, rect, colorTint, 4, 0.5f);
			rect.top += 26;
		}

		String footer = text.tables[selected].strings[2];
		if (footer.length() > 0) {
			colorTint[0] = 0;
			colorTint[1] = 0;
			colorTint[2] = 0;
			colorTint[3] = 0.8F;
			Rect rect2 = Render.rect(xPos - 4, originY + height - 25, width + 16, 30);
			Render.fillRect(rect2.left - 4, rect2.top - 4, rect2.width + 8, 40, colorTint);
			Render.useFont(Game.fontText);
			Render.drawString(footer, rect2, Platform.colorDim, 0, 0.9F);
		} // footer bar.
	}

	private void drawTitle(String text, float x, float y, float alpha, float fontSize) {
		Render.useFont(Game.fontText);
		Rect rect = Render.rect(x, y, 50, 20);
		rect.top += 1;
		Render.drawString(text, rect, Render.color(0, 0, 0, alpha), 0, fontSize * 1.05f);
		rect.top -= 1;
		Render.drawString(text, rect, Render.color(1, Core.pulse, Core.pulse, alpha), 0, fontSize);
		Render.useFont(Game.fontSmall);
	}

	private void drawRow(String label, String value, Rect rect, int step) {
		Render.drawString(label, rect, null, 2, 0.2F);
		Render.drawString(value, rect, null, 6, 0.2F);
		rect.top += step;
	}

	private void drawCardList(Vector list, float x, float y) {
		Rect rect = Render.rect(x, 5 + y, 170, 10);
		int size = list.size();
		if (size == 0)
			return;
		for (int i = 0; i < size; i++) {
			if (rect.top >= 240)
				break;
			if (i == selected && !Platform.enableTextFlag) {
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
			colorTint[1] = MultiplayerSession.localPlayer.sessionC == fighterInfo.sessionC ? 0 : 0.8F;
			colorTint[2] = 0.4F;
			colorTint[3] = (i == selected ? 0.9F + 0.1F * Core.pulse : 0.5F) * alpha;
			Render.fillRect(rect.left - 4, rect.top - 4, rect.width + 8, rect.height + 8, colorTint);
			colorTint[0] = 1;
			colorTint[1] = 1;
			colorTint[2] = 1;
			if (fighterInfo.slot >= 0)
				platform.draw(Sprites.sheet, Render.destRect(rect.left + 170 - 14 - 2, rect.top - 2, 14, 14),
						Atlas.pages[15].frames[210 + fighterInfo.slot].region(), colorTint, 0);
			if (fighterInfo.country != null) {
				if (fighterInfo.version == 0) fighterInfo.version = platform.loadTexture("flags/" + fighterInfo.country, false, 0);
				if (fighterInfo.version > 0) {
					rect.left = x - 2; rect.width = 10;
					Render.drawImage(fighterInfo.version, rect, null, colorTint);
					rect.width = 170;
					rect.left += 12;
				}
			}
			colorTint[0] = 0;
			colorTint[1] = 0;
			colorTint[2] = 0;
			colorTint[3] = alpha;
			Render.useFont(Game.fontMedium);
			Render.drawString(fighterInfo.displayName, rect, colorTint, 0, 0.4F);
			rect.left = x;
			rect.top += 20;
		}
		// the end of the list is visible: request the next entries once
		if (rect.top < 240 && list.size() > 0 && Game.fetchState < 2) {
			MultiplayerSession.startConnectWithLimit(Game.fighterTag, Game.accessCode, ((PlayerProfile) list.lastElement()).sessionC);
			Game.fetchState = 2;
		}
	}

	private void drawListWithEmpty(Vector list, float x, float y, String emptyText, boolean scoreText) {
		Rect rect = Render.rect(x, 5 + y, 200, 10);
		int size = list.size();
		if (size == 0) {
			Render.useFont(Game.fontText);
			Render.drawString(emptyText, rect, null, 0, 1f);
			return;
		}
		for (int i = 0; i < size; i++) {
			if (rect.top >= 240)
				break;
			if (i == selected && !Platform.enableTextFlag) {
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
			colorTint[3] = (i == selected ? 0.9F + 0.1F * Core.pulse : 0.5F) * alpha;

			Render.fillRect(rect.left - 4, rect.top - 4, rect.width + 8, rect.height + 8, colorTint);
			ReplayRecord fighterInfo = (ReplayRecord) list.get(i);
			int slot1 = fighterInfo.byteAt(0);
			int slot2 = fighterInfo.byteAt(1);
			platform.draw(Sprites.sheet, Render.destRect(rect.left + 200 - 28 - 2, rect.top - 2, 14, 14),
					Atlas.pages[15].frames[210 + slot1].region(), colorTint, 0);
			platform.draw(Sprites.sheet, Render.destRect(rect.left + 200 - 14, rect.top - 2, 14, 14),
					Atlas.pages[15].frames[210 + slot2].region(), colorTint, 0);
			colorTint[0] = 0;
			colorTint[1] = 0;
			colorTint[2] = 0;
			colorTint[3] = alpha;
			Render.useFont(Game.fontText);
			if (scoreText) {
				colorTint[0] = 0.9F;
				colorTint[1] = 0.9F;
				colorTint[2] = 0.2F;
				platform.draw(Game.replayIcons[fighterInfo.flags & 1], Render.destRect(rect.left, rect.top, 9, 9), null, colorTint, 0);
				rect.left += 12;
			}
			if (fighterInfo.title != null)
				Render.drawString(fighterInfo.title, rect, colorTint, 0, 0.65f);
			rect.left = x;
			rect.top += 20;
		}
	}

	private static float[] colorTint = new float[4];

	static byte[] winCounts = new byte[2];

	private static final String localize(String s) {
		return Core.localize(s);
	}

	private ChoiceList findValue(String key) {
		for (ChoiceList value : values)
			if (value.selectedItem.key.contains(key))
				return value;
		Render.log("Invalid Value ID:" + key);
		return null;
	}

	private void drawReadyPanel() {
		int lx = (int) (Widget.widgets[4].slide - 140.0F);
		int rx = (int) (345.0F - Widget.widgets[4].slide);
		int sp = Widget.widgets[1].parentId;
		if (MultiplayerSession.gameMode < 2) {
			drawPlayerScore(MultiplayerSession.localPlayer, MultiplayerSession.localPlayer.playerId == 0 ? lx : rx, 12, 120, 90, 10);
			drawPlayerScore(MultiplayerSession.remotePlayer, MultiplayerSession.localPlayer.playerId == 0 ? rx : lx, 12, 120, 90, 10);
		} else {
			drawReport(Game.localSide, MultiplayerSession.localPlayer.connection, MultiplayerSession.localPlayer.playerId == 0 ? lx : rx, 12, 120, 95, 10);
			drawReport(Game.localSide ^ 1, MultiplayerSession.remotePlayer.connection, MultiplayerSession.localPlayer.playerId == 0 ? rx : lx, 12, 120, 95, 10);
		}
		if (MultiplayerSession.localPlayer.banned) Render.drawString(localize("READY"), Render.rect((float) (MultiplayerSession.localPlayer.playerId * 160), 111, 160, 20), null, 3, 0.3f);
		if (MultiplayerSession.remotePlayer.banned) Render.drawString(localize("READY"), Render.rect((float) (MultiplayerSession.remotePlayer.playerId * 160), 111, 160, 20), null, 3, 0.3f);

		int p = Math.min(MultiplayerSession.localPlayer.pingTime, MultiplayerSession.localPlayer.maxRank);
		int stage = p <= 0 ? 4 : Math.max(0, Math.min(4, p / 127));
		Render.drawImage(sp, Render.layoutRect(146, lx - 10, 32, 30, 0), Render.layoutRect(950, stage * 60, 72, 60, 1), null);
		String t = p + localize("");
		Render.useFont(Game.fontSmall);
		Render.drawString(t, Render.layoutRect(5, 0, 320, 235, 0), null, 8, 0.2f);
		Render.drawImage(sp, Render.layoutRect(130, lx + 75, 60, 50, 0), Render.layoutRect(4, 4, 320, 265, 1), null);
	}

	private void drawWaitingStatus() {
		int p = Math.min(MultiplayerSession.localPlayer.pingTime, MultiplayerSession.localPlayer.maxRank);
		if (Game.screen == 2) {
			String t = p + "";
			Render.useFont(Game.fontSmall);
			Render.drawString(t, Render.layoutRect(5, 5, 320, 240, 0), p > 320 ? Platform.colorBlue : (p > 160 ? Platform.colorHighlight : null), 0, 0.2f);
		}
		byte[] replayInfo = MultiplayerSession.getReplayBuffer();
		int localPlayer = MultiplayerSession.localPlayer.playerId;
		int remotePlayer = MultiplayerSession.localPlayer.playerId ^ 1;
		if (Game.readyState[localPlayer] > 0 && Game.readyState[localPlayer] > Game.readyState[remotePlayer]) {
			Render.useFont(Game.fontMedium);
			Rect rect = Render.rect((float) (remotePlayer * 180 + 10), 0, 130, 240);
			Render.drawString(localize("WAITING\rOTHER\rPLAYER"), rect, Render.color(1, 1, 1, Core.pulse * 0.7F + 0.3F), 3, 0.75F);
		}
		// check and use the received fighter:
		if (Game.readyState[localPlayer] > 0 && Game.readyState[remotePlayer] == 0 && replayInfo[0] > 0 && replayInfo[0] < 3
				&& replayInfo[1] >= 0 && replayInfo[1] < Game.spriteTable.length && replayInfo[1] < Game.portraitTable.length) {
			Game.sprites[remotePlayer] = Game.spriteTable[replayInfo[1]];
			Game.portraits[remotePlayer] = Game.portraitTable[replayInfo[1]];

			Engine.match.fighterIds[remotePlayer] = replayInfo[1];
			Engine.match.palettes[remotePlayer] = replayInfo[4];
			Engine.fighters[remotePlayer].style = replayInfo[2];
			Engine.fighters[remotePlayer].variant = replayInfo[3];
			Engine.fighters[remotePlayer].handicap = replayInfo[5];
			Engine.fighters[remotePlayer].skillLevel = replayInfo[6];

			Game.readLoadout(Engine.match.loadouts[remotePlayer], replayInfo, 7);
			Game.loadFighter(replayInfo[1], remotePlayer, 0);
		} else if (Game.readyState[localPlayer] > 1 && Game.readyState[remotePlayer] == 1 && replayInfo[0] == 2) {
			if (remotePlayer == 0) Core.match.stage = replayInfo[15];
			else {
				Game.randomSeed = replayInfo[14];
				Render.log("RANDSEED0:" + (int) replayInfo[14]);
			}
			Core.activeSide = remotePlayer;
			Core.fighters[remotePlayer].style = replayInfo[13];
			if (localPlayer != 0) {
				Game.setFlag(remotePlayer * 2 + 40, false);
				Game.setFlag(remotePlayer * 2 + 41, false);
			}
			Game.startRound(remotePlayer);
		}
	}

	private void drawStatsPanel() {
		float[] noColor = null;
		platform.draw(Platform.uiTexture, Render.destRect(0, 190, 320, 40), Render.srcRect(0, 620, 256, 185), null, 0);
		Rect rect = Render.rect(5, 176, 320, 20);
		Render.useFont(Game.fontSmall);
		Render.drawString(Game.match.report.label, rect, Platform.colorHighlight, 2, 0.3F);
		rect.top = 200;
		for (int i = 0; i < 4; i++) {
			Render.useFont(Game.fontSymbol);
			Render.drawString(Engine.statLabels[i], rect, null, 2, 0.8f);
			rect.left += 28;
			Render.useFont(Game.fontSmall);
			int max = Engine.match.report.level < 1201 ? 25 : 99;
			float[] color = Game.match.report.stats[i] >= max ? Platform.colorHighlight : null;
			Render.drawString(String.valueOf(Game.match.report.stats[i]), rect, color, 2, 0.4f);
			rect.left += 23;
		}
		if (Engine.match.report.stats[5] >= 100) {
			String name = Engine.skillNames[Engine.match.report.stats[5] - 100].text;
			Render.drawString(name, rect, Platform.colorHighlight, 2, 0.2f);
			float left = rect.left;
			rect.left = platform.textWidth(name) * 0.2f + 10 + left;
		}
		int counters = Engine.match.report.stats[3] / 5;
		int stars = Engine.match.report.stats[4] + counters;
		if (stars > 0) {
			float[] color = stars >= (Engine.match.report.level < 1201 ? 40 : 99) ? Platform.colorHighlight : noColor;
			rect.left += Render.drawString(new StringBuilder(localize("Counter+%")).append(stars).toString(), rect, color, 2, 0.2f);
		}
	}

	private void drawResultScreen() {
		if (Game.screen == 21) {
			boolean personalMode = (Engine.match.mode == 1041);

			if (personalMode) Engine.drawScene();
			Render.useFont(Game.fontLarge);
			if (Engine.match.winner == Game.opponentSide) {
				Render.drawString(Engine.match.report.lives == 1 ? localize("YOU LOST YOUR SOUL") : localize("YOU LOSE"),
						Render.rect(0, 37, 320, 20), Platform.colorBlue, 1, 0.8F);
			} else {
				Render.drawString(localize("PICK YOUR REWARD"),
						Render.rect(0, 40, 320, 20), Platform.colorHighlight, 1, 0.8F);
			}
			String message = "";
			if (personalMode && (Core.match.report.level % 100) == 1) message = localize("SAVE POINT REACHED!");
			if (Game.rewardText.length() > 0) {
				message = Game.rewardText;
				if (Game.rewardId > 0 && Core.pulse > 0.5f) {
					Engine.grantReward(Game.rewardId);
					Game.rewardId = 0;
				}
			}

			if (message.length() > 0)
				Render.drawString(message, Render.rect(0, 180, 320, 20), Core.color(0.5F, 1, 1, Core.pulse), 1, 0.5f);

		} else if (Game.screen == 13) {
			Sprites.leftFighter = Engine.fighters[0];
			Sprites.rightFighter = Engine.fighters[1];
			Engine.drawScene();
			Render.fillRect(0, 0, 320, 240, Render.color(0, 0, 0, 0.75F));
		} else if (Game.screen == 22) {
			Engine.drawScene();
			String title = "";
			if (Game.nextScreen < 0) {
				Render.useFont(Game.fontMedium);
				title = Engine.match.winner == 2 ? localize("DRAW GAME") :
					new StringBuilder(localize("PLAYER ")).append(Engine.match.winner + 1).append(localize(" WINS")).toString();
				int myRank;
				if (MultiplayerSession.sessionState > 0) {
					int myFail = MultiplayerSession.localPlayer.resultChoice;

					byte[] msg = MultiplayerSession.getReplayBuffer();
					winCounts[0] = (byte) MultiplayerSession.localPlayer.resultChoice;
					int oppFail;
					if (msg[0] == 5 && winCounts[1] == 0) {
						MultiplayerSession.remotePlayer.resultChoice = msg[1];
						oppFail = msg[1];
					} else {
						oppFail = MultiplayerSession.remotePlayer.resultChoice;
					}
					if ((myFail > 0 && oppFail > 0) || myFail == 3 || oppFail == 3) winCounts[1]++;
					MultiplayerSession.queueInput(5, winCounts, -1);
					Render.useFont(Game.fontLarge);
					title = Engine.match.winner == MultiplayerSession.localPlayer.playerId ? localize("YOU WIN")
							: (Engine.match.winner == 2 ? localize("DRAW GAME")
							: localize("YOU LOSE"));
					for (int i = 0; i < count; i++) {
						if (oppFail > 0 && oppFail == i + 1)
							values[i].tag = MultiplayerSession.remotePlayer.playerName;
						else if (myFail > 0 && myFail == i + 1)
							values[i].tag = MultiplayerSession.localPlayer.playerName;
						else
							values[i].tag = null;
					}
					if (winCounts[1] > MultiplayerSession.frameDelay * 5) myRank = Math.max(myFail, oppFail);
					else myRank = 0;
				} else
					myRank = MultiplayerSession.localPlayer.resultChoice;
				if (myRank > 0) {
					MultiplayerSession.localPlayer.resultChoice = 0;
					MultiplayerSession.remotePlayer.resultChoice = 0;

					switch (myRank) {
					case 1:
						Render.resetView();
						Game.setScreen(0);
						break;
					case 2:
						if (MultiplayerSession.sessionState > 0) {
							MultiplayerSession.sessionState = 0;
							Game.openRoom("", (Room) null);
						} else {
							Game.setScreen(2);
						}
						break;
					case 3:
						if (MultiplayerSession.sessionState > 0) {
							Game.rematchName = MultiplayerSession.remotePlayer.playerName;
							Game.setScreen(11);
						} else Game.setScreen(1);
						break;
					default:
						break;
					}
				}
			}
			Render.drawString(title,
					Render.rect(0, 37, 320, 20), Engine.match.winner == MultiplayerSession.localPlayer.playerId ? Platform.colorRed : Platform.colorBlue, 1, 0.8F);

			platform.draw(Platform.uiTexture, Render.destRect(5, 150, 140, 80), Render.srcRect(0, 590, 256, 215), null, 0);
			Render.useFont(Game.fontSmall);
			platform.drawText(localize("Statistics"), Render.destRect(10, 151, 120, 80), Platform.colorHighlight, 0, 0, 0.18f);
			Rect rect = Render.rect(10, 162, 320, 20);
			// draw players joint scores line:
			for (int i = 0; i < 2; i++) {
				GameUnit fs = Engine.fighters[i];
				Render.useFont(Game.fontMedium);
				Render.drawString(MultiplayerSession.sessionState > 0 ? (i == MultiplayerSession.localPlayer.playerId ? MultiplayerSession.localPlayer.playerName : MultiplayerSession.remotePlayer.playerName) : localize("PLAYER") + (i + 1), rect, i == 0 ? Platform.colorRed : Platform.colorBlue, 2, 0.5f);
				rect.top += 14;
				textBuffer.setLength(0);
				textBuffer.append(localize("")).append(fs.wins).append(localize(""))
						.append(fs.losses);
				if (fs.draws > 0) textBuffer.append(localize("")).append(fs.draws);

				int ratio = fs.wins * 100 / (fs.wins + fs.losses + fs.draws);

				textBuffer.append(" &5%").append(ratio).append(" &7").append(fs.perfects).append(localize(""));

				Render.drawString(textBuffer.toString(), rect, null, 2, 0.5f);
				rect.left = 10;
				rect.top += 20;
			}
		}
	}

	private void updateBackground() {
		if (!Widget.isActive(0) || Game.screen == 17) return;
		if (Game.screen == 3) Widget.widgets[0].parentId = Backdrop.frames[(int) ((Engine.frameCounter / 8L) % 8L)];
		else {
			Rect rect = Widget.widgets[0].hitRects[0];
			Game.cloudX += cloudDriftX;
			Game.cloudX &= 1023;
			Game.cloudY += cloudDriftY;
			Game.cloudY &= 1023;
			rect.left = Game.cloudX;
			rect.top = Game.cloudY;
			rect.width = 1024;
			rect.height = 1024;
			cloudTimer -= (float) (1 + Core.match.speed);
			if (cloudTimer <= 0) {
				cloudTimer = Render.random(200, 500);
				cloudDriftX = (2 * Render.random(0, 1) - 1) * Render.random(1, 3);
				cloudDriftY = (2 * Render.random(0, 1) - 1) * Render.random(1, 3);
			}
			if (Game.introTimer > 0) {
				Game.introTimer--;
				if (Game.introTimer == 0) {
					Game.introTimer = -1;
					Game.onIntroDone();
				}
			}
		}
	}

	// 128: outside the rows, 1: selection changed, 0: the selected row was clicked
	int hitTest(float x, float y) {
		x -= originX;
		y -= originY;
		if (x < 0 || x >= width) {
			return 128;
		}
		int index = (int) ((y - scrollOffset) / rowHeight);
		if (index < 0 || index >= count) {
			return 128;
		}
		if (selected != index || Game.editTarget != null && Platform.enableTextFlag) {
			selected = index;
			Render.playSound(27);
			if (Widget.isActive(1)) {
				Widget.widgets[1].slide = -320;
			}
			return 1;
		}
		return 0;
	}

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
					if (values[selected].itemCount != 0) {
						values[selected].selectedIndex--;
						if (values[selected].selectedIndex < 0) {
							values[selected].selectedIndex = values[selected].itemCount - 1;
						}
						Render.playSound(24);
						Game.setOption(values[selected].dataType, values[selected].selectedIndex);
						result = selected;
					}
					break;
				case 6: // next option
					if (values[selected].itemCount != 0) {
						values[selected].selectedIndex++;
						if (values[selected].selectedIndex >= values[selected].itemCount) {
							values[selected].selectedIndex = 0;
						}
						Render.playSound(24);
						Game.setOption(values[selected].dataType, values[selected].selectedIndex);
						result = selected;
					}
					break;
				case 7:
					Render.playSound(27);
					selected = Math.max(0, selected - 1);
					break;
				case 8:
					Render.playSound(27);
					selected = Math.min(count - 1, selected + 1);
					break;
				default:
					break;
				}
			}
		} else {
			int hit = hitTest(x, y);
			if (hit != 0) {
				if (hit == 1)
					result = selected;
			} else
				result = moveSelection(1);
		}
		return result;
	}

	int moveSelection(int z) {
		int result;
		ChoiceList value = values[selected];
		if (value.itemCount <= 0) {
			Render.playSound(21);
			result = value.selectedIndex;
		} else if (value.itemCount == 1) {
			if (Game.screen == 12 && selected >= 2) {
				int min = !Platform.enableWaitFlag ? 4 : 0;
				int max = Platform.enableWaitFlag && Platform.deviceCaps[Platform.deviceIndex] >= 2 ? 13 : 11;
				if (selected - 2 < min || selected - 2 >= max) {
					Render.playSound(32);
				} else {
					Game.bindingIndex = selected;
					Platform.pendingKey = -1;
					value.items[0].text = "" + localize("Press a ") + (!Platform.enableWaitFlag ? localize("Button...")
							: localize("Key..."));
				}
			} else if (value.items == Game.loginItems) {
				if (Game.fighterTag.length() != 0 && Game.accessCode.length() != 0)
					Render.playSound(32);
				else
					Core.promptText(localize("ENTER YOUR FIGHTERTAG:"), Game.fighterTag, 2, 15);
			}
			result = 128;
		} else {
			value.selectedIndex += z;
			if (value.selectedIndex >= value.itemCount)
				value.selectedIndex = 0;
			if (value.selectedIndex < 0)
				value.selectedIndex = value.itemCount - 1;
			Game.setOption(value.dataType, value.selectedIndex);
			Render.playSound(24);
			result = selected;
		}
		return result;
	}

	public String getValueText(String key) {
		ChoiceList value = findValue(key);
		return value != null ? value.items[value.selectedIndex].key : "";
	}

	public void resetValues() {
		for (int i = 0; i < count; i++)
			values[i].selectedIndex = savedFrames[i];
	}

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
		if (value != null)
			value.selectedIndex = newFrame;
	}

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
			value.items = options;
			value.itemCount = newCount;
		}
	}

	public int getValueIndex(String key) {
		ChoiceList value = findValue(key);
		return value != null ? value.selectedIndex : -1;
	}

	public ChoiceList getValue(int i) {
		return values[i];
	}

	public void draw() {
		updateBackground();
		Widget.draw(0, true);
		drawResultScreen();
		Widget.draw(2, true);
		Widget.draw(3, true);
		Widget.draw(4, true);

		int slide = (int) (Widget.widgets[4].slide);
		float x = (align & 1) != 0 ? -width / 2 : originX - 160;
		x += slide;
		float y = originY;
		y += scrollOffset;
		if (y < 0 && (count > 0 || Game.isFlagSet(10) || Game.isFlagSet(28))) {
			Render.useFont(Game.fontSymbol);
			Render.drawString("",
					Render.rect((float) (originX - 20), (float) (originY - 16), 16, 16), Render.color(1, 1, 1, 0.2F + 0.8F * Core.pulse), 0,
					0.5F);
		}
		if (Widget.isActive(1)) {
			float alpha = (float) Math.sin(Render.millis() % 1500L * 3.141592F / 1500.0F) * 0.3F + 0.7F;
			Widget arrow = Widget.widgets[1];

			arrow.slide = Math.min(arrow.slide + 20, -60);
			arrow.offsetX = Widget.widgets[4].slide - 160;
			arrow.offsetY = originY + selected * rowHeight + rowHeight / 2 - 3;
			arrow.offsetY += scrollOffset;
			arrow.colorValues[0] = alpha;
			arrow.colorValues[1] = alpha;
			arrow.colorValues[2] = alpha;
			arrow.draw(true);
		}
		if (Widget.widgets[4].visible) {
			float[] color = Render.color(1, 1, 1, 1);
			Render.useFont(Game.fontSmall);
			for (int i = 0; i < count && y < 240; y += rowHeight, i++) {
				ChoiceList value = values[i];
				if (value.itemCount < 0) {
					Render.copyColor(color, Platform.colorDim);
				} else {
					if (value.flagsB > 2)
						Render.copyColor(color, Game.palette[value.flagsB]);
					else {
						float tc = i == selected ? 0.1F : 1.00F;
						color[0] = tc;
						color[1] = tc;
						color[2] = tc;
					}
					color[3] = Math.min(1, Math.max(0, y / rowHeight));
					color[3] = Math.max(0,
							Math.min(color[3], 1 - (rowHeight + y - (originY + height)) / rowHeight));
				}
				float scale = itemScale * (i == selected ? 1.1F : 1F);
				if (i == hoverIndex)
					scale *= 1.20F;
				if (i == selected && !Platform.enableTextFlag) {
					if (y < originY)
						scrollOffset += 4;
					else if (y + rowHeight > originY + height)
						scrollOffset -= 4;
				}
				Rect rect = Render.layoutRect(x, y, width, rowHeight, 0);
				if (value.flagsA < 0) {
					String fCode = MultiplayerSession.localPlayer.getStringOr("" + i, "ZZ");
					value.flagsA = fCode.length() > 2 ? platform.loadTexture("flags/" + Render.flagKey(fCode.substring(0, 2)), false, 0) : 0;
				}
				if (value.flagsA > 0) {
					Render.drawImage(value.flagsA, Render.layoutRect(x, y + 1, rowHeight, rowHeight, 1), null, null);
					rect.left += rowHeight + 2;
				}
				Render.drawString(value.selectedItem.text, rect, color, value.itemCount > 0 ? 2 : align, scale);
				if (value.itemCount > 0 && value.selectedIndex >= 0)
					Render.drawString(value.items[value.selectedIndex].text, rect, color, 6, scale);
				if (value.tag != null) {
					float xPos = Widget.widgets[4].slide;
					if ((align & 1) == 0) xPos += scale * platform.textWidth(value.selectedItem.text) + originX + 2 - 160;
					else xPos += scale * platform.textWidth(value.selectedItem.text) * 0.6f - 2;
					drawTitle(value.tag, xPos, rect.top, 1, 0.8F);
				}
			}

			if (selected >= 0 && selected < count && (values[selected].label != null)
					&& (values[selected].label).length() > 0) {
				int xc = 10, yc = 180;
				if (Engine.match.mode == 1041) {
					xc = 130;
					yc = 70;
				}
				Render.fillRect(xc, yc, 180, 50, Render.color(0, 0, 0, 0.75F));
				Render.useFont(Game.fontText);
				Render.drawString(values[selected].label, Render.rect((float) xc + 5, (float) yc + 5, 170, 40),
						Platform.colorDim, 16, 0.9F);
			}
		}
		Widget.drawRange(9, 30, true);

		// draw status info:
		if (Game.screen == 2 && (Game.readyState[0] < 0 || Game.readyState[1] < 0)) {
			Render.fillRect(0, 0, 320, 240,
					Render.color(0, 0, 0, 0.5F));
		}
		Widget.drawRange(31, 60, true);
		if (Game.screen == 11) {
			drawPlayerScore(MultiplayerSession.localPlayer, (int) (350.0F - Widget.widgets[4].slide), 10, 120, 85, 10);
			if (MultiplayerSession.localPlayer.getIntProperty("ONLINE") > 1) {
				Render.useFont(Game.fontSmall);
				Render.drawString(MultiplayerSession.localPlayer.getIntProperty("ONLINE") + localize(" Players Online"),
						Render.layoutRect(3, 2, 318, 20, 0), null, 0, 0.2f);
			}
		} else if (Game.screen != 23 && Game.screen != 24 && Game.screen != 32) {
			if (Game.screen == 14) {
				drawReadyPanel();
			} else if (Game.screen == 10) {
				if (Game.fighterList != null)
					drawCardList(Game.fighterList, x, y);
			} else if (Game.screen == 28) {
				drawListWithEmpty(Game.fightLog, x - 10, y - 4, localize("NO LOGGED FIGHTS FOUND"),
						true);
			} else if (Game.screen == 31) {
				drawListWithEmpty(Game.replays, x - 10, y - 4, localize("NO REPLAYS FOUND"),
						true);
			} else if (Game.screen == 27) {
				drawTextGroup(Game.creditsText, x - 10, y - 4);
			} else if (Game.screen == 26) {
				float[][] areas = Platform.menuRects;
				int[] values = Platform.keyMap[0];
				Render.useFont(Game.fontHud);
				for (int i = 0; i < Platform.menuRects.length; i++) {
					int actionId = Platform.altKeys[i];
					String label = localize("Unused");
					if (actionId == 0) label = localize("Movement");
					else if (actionId >= 0) {
						for (int k = 1; k < values.length; k++)
							if (values[k] == actionId) {
								label = Platform.keyNames[Game.actionMap[k]];
								break;
							}
					} else {
						label = localize("Unused");
					}

					platform.drawText(label,
							Render.destRect(areas[i][0] + Widget.widgets[2].slide
									- 360.0F, areas[i][1] + 15,
									areas[i][2], areas[i][3]), null, 0, 0, 1);
				}
			} else if (Game.screen == 25) {
				Render.useFont(Game.fontMedium);
				Rect rect = Render.rect(10, Game.helpScroll, 300, 240);
				for (int i = 0; rect.top < 240 && i < Core.helpText.count; i++) {
					Render.drawString(Core.helpText.lines[i], rect, null, 0, 0.5F);
					rect.top += 12;
				}
				Game.helpScroll -= 1;
				if (Game.helpScroll < -640) Game.setScreen(1);
			} else if (Engine.match.mode == 2048 && Game.readyState[Game.localSide] == 1) {
				int[] stats = Game.optionBars;
				int xPos = (int) (260 - Widget.widgets[2].slide - 80 + 210);
				platform.draw(Platform.uiTexture, Render.destRect(xPos - 5, 40, 110, stats.length * 18 + 13), Render.srcRect(0, 618, 256, 180), null, 0);
				int yPos = 55;
				for (int i = 0; i < stats.length; i++) {
					Render.useFont(Game.fontMedium);
					Render.drawString(Engine.optionNames[i].text, Render.rect((float) xPos, (float) (yPos - 9), 100, 10), null, 0, 0.3F);
					platform.draw(Sprites.sheet, Engine.destRect(xPos, yPos, 100, 6), Sprites.frame(142), null, 0);
					platform.draw(Sprites.sheet, Engine.destRect(xPos, yPos, stats[i], 6), Sprites.scaledFrame(143, stats[i] * 0.08F), null, 0);
					if (i == Game.optionCursor) platform.draw(Sprites.sheet, Engine.destRect(xPos - 1, yPos - 1, 102, 8), Sprites.frame(143), Engine.color(1, 1, 1, Engine.pulse * 0.6F), 1024);
					Render.drawString(String.valueOf(stats[i]), Render.rect((float) xPos, (float) yPos, 100, 6), null, 3, 0.25F);
					yPos += 18;
				}
			} else if (Game.readyState[0] > 0 && Game.readyState[1] > 0) {
				int fighterX = (int) (Widget.widgets[Engine.match.fighterIds[0] + 10].slide - Engine.fighterOffsets[Engine.match.fighterIds[0]][0]);
				Sprites.mode = 0;
				if (Widget.widgets[41].state == 1)
					Sprites.drawFighter(Core.fighters[0], fighterX, 180);
				if (Widget.widgets[43].state == 1)
					Sprites.drawFighter(Core.fighters[1], fighterX, 180);
				if (Game.readyState[0] == 4 && Platform.enableTextFlag) {
					Render.useFont(Game.fontSymbol);
					Render.drawString("", Render.rect(87, Widget.widgets[31].offsetY - 10, 320, 80), null, 0, 0.65F);
				}
			}
		} else {
			Report report;
			if (Game.screen == 32) {
				if (Game.roomMenu.selected < Core.match.reports.length)
					report = Core.match.reports[Game.roomMenu.selected];
				else
					report = null;
			} else
				report = Engine.match.report;
			if (report != null && report.slot >= 0)
				drawReport(Game.localSide, report, (int) (360.0F - Widget.widgets[4].slide), 10, 110, 95, 10);
		}
		if (-scrollOffset < maxScroll - 8 && (count > 0 || Game.isFlagSet(10))) {
			Render.useFont(Game.fontSymbol);
			Render.drawString("",
					Render.rect((float) (originX - 20), (float) (originY + height - 16), 16, 16), Render.color(1, 1, 1, 0.2F + 0.8F * Core.pulse), 0,
					0.5F);
		}
		if (owner != null) {
			Render.useFont(Game.fontLarge);
			float titleHeight = Render.titleHeight();
			Render.drawString(owner.text, Render.rect((float) originX, 4, (float) width, titleHeight), null, 1, itemScale * 2.5F);
		}
		Game.drawOverlay();
		Widget.draw(5, true);
		if (Game.waitWidget >= 0 && !Widget.isActive(Game.waitWidget) && Game.nextScreen >= 0 && Game.inputLock == 0)
			Game.advance();
		if (Game.demoTimer > 0) {
			Game.demoTimer++;
			int s2 = Game.demoTimer;
			Core.activeSide = Game.opponentSide;
			if (s2 == 90) {
				Engine.match.palettes[Core.activeSide] = Render.random(0, 2);
				Engine.fighters[Core.activeSide].skillLevel = 0;
				Game.inputLock = 0;
				Game.press(-1, -1, 1);
			} else if (s2 > 95 && s2 < 270) {
				if (s2 % 30 == 0) {
					Game.inputLock = 0;
					Game.press(-1, -1, Render.random(5, 8));
				}
			} else if (s2 == 280) {
				Game.inputLock = 0;
				Game.press(-1, -1, 1);
				Game.demoTimer = 0;
			}
			Core.activeSide = Game.opponentSide ^ 1;
		}
		if (Game.screen == 2 && Game.timeLeft >= 0) {
			Render.useFont(Game.fontHud);
			float baseLine = Widget.widgets[31].offsetY;
			float fontSize = 1.3F;
			float timeY;
			if (Game.readyState[0] != 4 && Game.readyState[1] != 4) timeY = baseLine - 22;
			else {
				timeY = baseLine - 47;
				fontSize = 1F;
			}
			Render.drawString(localize("TIME\r") + Game.timeLeft / 1000, Render.rect(0, timeY, 320, 20), null, 3, fontSize);
			if (Game.timeLeft > 0 && Engine.clockRunning) {
				Game.timeLeft = Math.max(0, Game.timeLeft - 16);
				if (Game.timeLeft == 0) {
					Game.inputLock = 0;
					Game.press(-1, -1, 1);
				}
			}
		}
		if (MultiplayerSession.sessionState > 0) {
			drawWaitingStatus();
		} else if (Game.statusText.length() > 0) {
			Render.useFont(Game.fontMedium);
			Rect rect = Render.rect((float) (Core.activeSide * 180 + 10), 60, 100, 120);
			Render.drawString(Game.statusText, rect, Render.color(1, 1, 1, Core.pulse * 0.25F + 0.75F), 3, 0.5F);
		}

		if ((Achievement.arcadeCredit.unlocked || Engine.match.credits > 0)
				&& (Game.screen == 13 || Game.screen == 23 || (Engine.match.mode & 0x400) != 0 && Game.screen == 21
						|| Game.screen == 29)) {
			Render.useFont(Game.fontSmall);
			Render.drawString(localize("Credits: ") + Engine.match.credits, Render.rect(4,
					1, 320, 20), Platform.colorHighlight, 2, 0.2F);
		}
		if (Engine.match.mode == 1041
				&& Engine.match.report.level > 0 && (Game.screen == 13 || Game.screen == 21))
			drawStatsPanel();
		if (Game.ticker != null) {
			Rect rect = Render.rect(Game.tickerX, 230, 320, 10);
			Render.fillRect(0, 229, 320, 11, Render.color(0, 0, 0, 0.7F));
			Render.useFont(Game.fontMedium);
			Render.drawString(Game.ticker, rect, null, 2, 0.4F);
			Game.tickerX -= 0.9F;
			if (Game.tickerX < -(Game.tickerWidth * 0.6F)) Game.tickerX = 320;
		}
	}

	public void scroll(float x, float y) {
		scrollVelocity = (int) ((y - lastScrollY) * 0.5f);
		if (maxScroll > 0) {
			scrollOffset = Math.min(Math.max(scrollOffset + scrollVelocity, -maxScroll), 0);
		} else
			scrollVelocity = 0;
		lastScrollY = lastInputY;
		lastInputX = x;
		lastInputY = y;
	}

	public int getCount() {
		return values.length;
	}

	public void layout(int layout) {
		float factor = Math.min(1, 720.0F / Platform.screenWidth);
		Theme theme = Platform.fonts[layout];
		if (theme.alternate != null) theme = theme.alternate;
		rowHeight = height * factor * 0.975F / count;
		float need = factor * (rowHeight * 0.9f);
		float h = theme.font.lineHeight;
		itemScale = need / (theme.fontScale * h);
		originY = baseY + (int) (((height - rowHeight * count) / 2f));
		scrollOffset = 0;
		maxScroll = 0;
		lastScrollY = 0;
		scrollVelocity = 0;
	}
}
