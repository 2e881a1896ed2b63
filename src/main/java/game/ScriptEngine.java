/*
 * Interprets the compact command strings that drive fighters, their spawned effects and screen
 * widgets, one command character at a time. runScriptFor, runScript and runState are the entry
 * points. Each loads the shared static context (scriptText, scriptPosition, the four sprite
 * references and the active and incoming fighters), then loops over the text and hands each
 * command character to executeCommand. executeCommand dispatches on the uppercase letter, reads
 * operands through readNumber, runCommand and readIdentifier, and leaves scriptPosition just past
 * what it consumed. A lowercase letter runs the same command from the opponent's side. Running
 * scripts store their resume position in the sprite's levelB, so a script can yield on 'Q' and
 * continue on a later frame.
 */
package game;

// Script interpreter
public class ScriptEngine extends BattleState {
    /** Power needed before a power aura shows, and whether the body is drawn blocked. */
    static float powerThreshold = 50.0F;
    /**
     * Read only where the part command draws the body. When event bit 0x20 is set on layer 0, this
     * flag chooses shader index 256 instead of the fighter's animFrame.
     */
    static boolean pendingBlocked;
    /** Effect id per rule of the blank effect command. */
    static int[] ruleCounts = {4, 5, 8, 9};


    // Script execution state
    static EntityData spawnedSprite = null;
    /**
     * Latched by readVariable when it reads either fighter's animation-state variable. It is
     * attached as extraData to slots drawn by the part command when no fighter is active.
     */
    private static float[] blendColors = null;

    /**
     * Sprite that movement, drawing and register commands act on. The runners reset it before
     * every command, and the sprite selector can redirect it.
     */
    static EntityData activeSprite = null;
    /**
     * Sprite whose script is running. Its intArray and floatArray hold the loop stack, and its
     * matrix holds the step sizes read by the move-towards commands.
     */
    static EntityData scriptSprite = null;
    /**
     * Sprite that uppercase commands act on in runScriptFor and runScript. The sprite selector
     * reassigns it so that the choice lasts beyond a single command.
     */
    static EntityData rootSprite = null;
    /**
     * Counterpart sprite used as the reference for relative positioning, distance tests and '^'
     * registers. It is null while runState executes.
     */
    static EntityData otherSprite = null;

    // Current script context
    static Widget activeScript = null;
    static String scriptText = null;
    static String foundLabel = ""; // set by findLabel and resolveLabel
    /**
     * Index into scriptText of the next character to interpret. Every command must leave it past
     * its own operands, and the runners copy it back into levelB when they finish.
     */
    static int scriptPosition = 0;
    static float angleDelta = 0.0F; // difference between current and target value of a "move towards" command
    static float targetAngle = 0.0F; // target value of a "move towards" command
    static float tempValue = 0.0F; // general-purpose float accumulator
    static boolean ifNegated = false; // expected result of the current If; false when negated with '!'
    static boolean ifResult = false; // evaluated result of the current If
    static int scratchInt = 0; // general-purpose integer scratch
    static int tempIndex = 0;
    static int pendingCount = 0;
    static int pendingIndex = 0;
    /**
     * Texture chosen by the SetImage command from imageTable. The Rect command textures its
     * rectangle only when this is positive, and -1 or 0 means a plain fill.
     */
    static int imageIndex = -1;
    /**
     * Shader index that the Rect command stamps on its sprite. It is set by a persistent SetShader
     * call while no fighter is active.
     */
    static int globalShader = 0;
    /**
     * SetImage numbers 1 to 20 select entries 0 to 19. Any other number leaves imageIndex at -1.
     */
    static int[] imageTable = new int[20];
    static String pendingText = "";
    /**
     * One-character lookahead filled by the runners before each executeCommand call. Some commands
     * overwrite nextChar or nextNextChar while parsing, so they are only meaningful at the start
     * of a command.
     */
    static char currentChar = '\0';
    static char nextChar = '\0';
    static char nextNextChar = '\0';
    /**
     * Set by end-of-script, sprite-removal and forced state-change commands to make runState or
     * runScript leave their loops after the current command.
     */
    static boolean scriptStopped = false;
    /**
     * Effect slot requested by the ".,n" command for the next Sprite spawn. The Sprite command
     * resets it to -1, which lets spawnSprite pick a free slot again.
     */
    static int spawnSlot = -1;
    static boolean isNamedRef = false; // last readNumber found no number
    static boolean isIntegerLiteral = false; // last number read had no decimal point
    /**
     * Visibility lookup for the censor effect in the part command. A censor value below 64 uses
     * row censor/16 and column censor&7, and a zero entry skips drawing that part for the frame.
     */
    static int[][] hitTable = new int[][] { {0, 0, 0, 1, 0, 0, 0, 1}, {0, 1, 0, 0, 1, 0, 1, 0}, {0, 0, 1, 1, 0, 0, 1, 1}, {0, 1, 1, 1, 0, 1, 1, 1} };
    /**
     * Holds the entries of a "[a;b;...]" random-choice operand while readNumber parses it. Only 16
     * entries fit.
     */
    private static float[] bracketValues = new float[16];


    // Runs the leading conditional commands of a script and returns the first other command character.
    static final char runScriptFor(GameUnit fighter, GameUnit opponent, EntityData sprite, String text) {
        activeScript = null;
        rootSprite = sprite;
        scriptSprite = sprite;
        otherSprite = opponent != null ? opponent.effects[0] : sprite;
        activeSprite = scriptSprite;
        // Resets the float facing from the integer facing so that earlier flips made with "NN-" do
        // not carry into this run.
        scriptSprite.globalScale = scriptSprite.scaleCount;
        otherSprite.globalScale = otherSprite.scaleCount;
        scriptText = text;

        while (true) {
            // Leading blanks are skipped before the lookahead is loaded, so the stored characters
            // always belong to the command itself.
            currentChar = scriptText.charAt(scriptPosition);

            while (currentChar == ' ') {
                ++scriptPosition;
                currentChar = scriptText.charAt(scriptPosition);
            }

            // The lookahead is only refreshed while at least two characters follow. Closer to the
            // end, nextChar and nextNextChar keep their values from the previous command.
            if (scriptPosition < scriptText.length() - 2) {
                nextChar = scriptText.charAt(scriptPosition + 1);
                nextNextChar = scriptText.charAt(scriptPosition + 2);
            }

            // A lowercase command runs from the opponent's point of view: the opponent becomes the
            // active fighter, and the starting sprite becomes the counterpart.
            if (currentChar >= 'a' && currentChar <= 'z') {
                activeFighter = opponent;
                incomingFighter = fighter;
                activeSprite = opponent.effects[0];
                otherSprite = rootSprite;
            } else {
                activeFighter = fighter;
                incomingFighter = opponent;
                activeSprite = rootSprite;
                otherSprite = opponent == null ? rootSprite : opponent.effects[0];
            }

            // The first character that is not a condition, jump or label ends the prefix and is
            // returned, and it is not executed here.
            if (currentChar != 'I' && currentChar != 'i' && currentChar != '>' && currentChar != ':') {
                break;
            }

            // executeCommand moves scriptPosition itself. A failed If also skips its guarded
            // command, so the position read back here points at whatever comes next.
            executeCommand(currentChar);
            currentChar = scriptText.charAt(scriptPosition);

            while (currentChar == ' ') {
                ++scriptPosition;
                currentChar = scriptText.charAt(scriptPosition);
            }
        }

        // Clears the references so that no later command can act on this sprite by accident.
        activeSprite = null;
        scriptSprite = null;
        otherSprite = null;
        return currentChar;
    }


    /**
     * A leading '_' reads the incoming fighter and its main sprite instead of the active ones, and
     * shifts the name by one character. The next four characters are packed into one int, c0 +
     * c1*256 + c2*65536 + c3*16777216, and switched on, so only the first four characters matter.
     * An unknown key yields 0, and a name shorter than four characters after the prefix throws
     * StringIndexOutOfBoundsException.
     */
    static final float readVariable(String name) {
        GameUnit fighter = activeFighter;
        EntityData sprite = activeSprite;
        int offset;
        if (name.charAt(0) == '_') {
            fighter = incomingFighter;
            sprite = fighter.effects[0];
            offset = 1;
        } else {
            offset = 0;
        }

        // four characters of the name packed into one key
        int key = name.charAt(offset) | name.charAt(offset + 1) << 8 | name.charAt(offset + 2) << 16;
        offset += 3;
        float value;
        // Combines the fourth character into the top byte of the three already packed.
        switch (name.charAt(offset) << 24 | key) {
            case 808464737:
                value = pulseB;
                break;
            case 808465761:
                value = pulseA;
                break;
            case 812870754:
                value = fighter.lockX;
                break;
            case 829189232:
                value = fighters[0].fighterType;
                break;
            case 829452140:
                value = fighter.scriptCounter1;
                break;
            case 829580403:
                // Reading this variable also latches move box 0 into blendColors for the next part
                // command drawn without a fighter. The similar case below uses box 1.
                blendColors = current.moveBoxes[0];
                value = fighters[0].animState;
                break;
            case 829647970:
                value = fighter.lockY;
                break;
            case 845966448:
                value = fighters[1].fighterType;
                break;
            case 846229356:
                value = fighter.scriptCounter2;
                break;
            case 846357619:
                blendColors = current.moveBoxes[1];
                value = fighters[1].animState;
                break;
            case 863006572:
                value = fighter.scriptCounter3;
                break;
            case 1684889955:
                value = current.cameraOffset;
                break;
            case 1684955506:
                value = GameLoader.nextRandom();
                break;
            // Falls back to a random value from randomSeeded(50, 80). When the sprite moves
            // horizontally, it returns the velocity angle in degrees from atan2(velY, -velX)
            // instead: velX -1 and velY 1 give atan2(1, 1), about 45. The value is negated when
            // the sprite faces the negative direction.
            case 1735287158:
                value = GameLoader.randomSeeded(50, 80);
                if (sprite.velX != 0.0F) {
                    value = (float) (Math.atan2(sprite.velY, -sprite.velX) * 180.0 / 3.141592025756836);
                }

                if (sprite.globalScale < 0.0F) {
                    value = -value;
                }
                break;
            case 1869572980:
                value = current.timeLeft;
                break;
            default:
                value = 0.0F;
                break;
        }

        return value;
    }


    /**
     * Uses the same '_' prefix and four-character key as readVariable, but only a few keys are
     * writable. Values are truncated to int, so 2.9 stores 2. Unknown keys are ignored, and the
     * method always returns 0.
     */
    static final float writeVariable(String name, float value) {
        GameUnit fighter = activeFighter;
        EntityData sprite = activeSprite;
        int offset;
        if (name.charAt(0) == '_') {
            fighter = incomingFighter;
            sprite = fighter.effects[0];
            offset = 1;
        } else {
            offset = 0;
        }

        int key = name.charAt(offset) | name.charAt(offset + 1) << 8 | name.charAt(offset + 2) << 16;
        offset += 3;
        // Keys missing here are readable but not writable, so assigning one of them has no effect.
        switch (name.charAt(offset) << 24 | key) {
            case 812870754:
                fighter.lockX = (int) value;
                break;
            case 829452140:
                fighter.scriptCounter1 = (int) value;
                break;
            case 829647970:
                fighter.lockY = (int) value;
                break;
            case 846229356:
                fighter.scriptCounter2 = (int) value;
                break;
            case 863006572:
                fighter.scriptCounter3 = (int) value;
                break;
            case 1684107116:
                // Any nonzero value raises FightMenu.flagDirty, and zero clears it.
                FightMenu.flagDirty = value != 0.0F;
                break;
            default:
                break;
        }

        return 0.0F;
    }


    /**
     * Scans the owner's script strings in order and stops at the first string that contains the
     * label. It returns the index just past the label, so a label of length 5 found at index 10
     * gives 15. As a side effect, foundLabel holds the string that matched, and on a miss it holds
     * the last string scanned. Callers switch scriptText to foundLabel together with the returned
     * position.
     */
    private static final int findLabel(String label, EntityData sprite) {
        String[] scripts = sprite.owner.bounds.strings;

        for (int i = 0; i < scripts.length; ++i) {
            foundLabel = scripts[i];
            // Matches the label anywhere in the string. The label keys built by resolveLabel
            // include a trailing space, so a longer label that merely begins with the same letters
            // does not match.
            int index = foundLabel.indexOf(label, 0);
            if (index >= 0) {
                return label.length() + index;
            }
        }

        return -1;
    }


    /**
     * Takes the next slot from the ring and copies position, scale, layer, offsets, rotation and
     * axis scales from the sprite. The four colour channels are copied by value, so changing the
     * caller's array later does not touch the slot. The index argument becomes the slot sprite's
     * shader/blend index, and order comes from the sprite's stateB. Callers adjust the returned
     * slot, for example its scale or y, before building it.
     */
    private static Slot makeDrawable(EntityData sprite, ElementRing ring, int index, float[] color) {
        Slot slot = ring.next();

        slot.x = sprite.posX;
        slot.y = sprite.posY;
        slot.scale = sprite.globalScale;
        slot.layer = sprite.partIndex;
        slot.vx = sprite.offsetX;
        slot.vy = sprite.offsetY;
        slot.rot = sprite.angleZ;
        slot.sx = sprite.angleX;
        slot.sy = sprite.angleY;
        // right and bottom are the pivot point in screen terms. With posX 100 and pivotX 8, right
        // is 108, and with posY 50 and pivotY 4, bottom is 46.
        slot.right = sprite.posX + sprite.pivotX;
        slot.bottom = sprite.posY - sprite.pivotY;
        // Copies individual elements rather than the array reference.
        slot.sprite.color[0] = color[0];
        slot.sprite.color[1] = color[1];
        slot.sprite.color[2] = color[2];
        slot.sprite.color[3] = color[3];
        slot.sprite.index = index;
        slot.sprite.order = sprite.stateB;
        slot.owner = sprite.owner;
        return slot;
    }


    /**
     * Slot indices 0 to 9 are used as given. Any other value searches slots 1 to 9 for one whose
     * label is null and reuses slot 1 when all are taken. An empty label takes the script text
     * from owner string value+42, starts at position 0 and records value in valueB. A non-empty
     * label uses value as the start position and sets valueB to 255. The sprite inherits the main
     * sprite's transform scale fields, colours and draw order, and is returned and also stored in
     * spawnedSprite.
     */
    static final EntityData spawnSprite(GameUnit fighter, float x, float y, String label, int value, int slot) {
        EntityData main = fighter.effects[0];
        // An explicit slot 0 passes this test, so a caller can overwrite the main sprite's slot.
        // Only out-of-range values trigger the search.
        if (slot < 0 || slot >= 10) {
            // first free effect slot
            for (slot = 1; slot < 10 && fighter.effects[slot].label != null; ++slot) {
            }

            if (slot >= 10) {
                slot = 1;
            }
        }

        EntityData sprite = fighter.effects[slot];
        spawnedSprite = sprite;
        FightEngine.resetHitbox(fighter, slot, x, y, main.scaleCount);
        // The empty-label form is the numeric Sprite command, and its index is offset by 42 into
        // the owner's string table.
        if (label.equals("")) {
            sprite.label = main.owner.bounds.strings[value + 42];
            sprite.levelB = 0;
            sprite.valueB = value;
        } else {
            sprite.label = label;
            sprite.levelB = value;
            sprite.valueB = 255;
        }

        // levelA keeps the start position after levelB starts advancing, which lets the "_reflect"
        // spawn recreate the sprite from its beginning.
        sprite.levelA = sprite.levelB;
        sprite.transform.reset();
        sprite.transform.stateF = main.transform.stateF;
        sprite.transform.scale = main.transform.scale;
        sprite.transform.ratioD = main.transform.ratioD;
        sprite.energy = fighter.flashPower;
        sprite.health = fighter.counter;
        sprite.kind = 2;
        sprite.stateB = main.stateB;
        sprite.connectCount = 0;
        sprite.scoreA = -1;
        sprite.tagName = "";
        copy4(sprite.colorValues, main.colorValues);
        return sprite;
    }


    // Reads letters up to and including the first operator character.
    static final String readIdentifier() {
        // Consumes letters and stops after the first operator character, which it includes. For
        // "keydown(" at the position, it returns "keydown(" and leaves the position just past '('.
        // For "action=5", it returns "action=". If the first character is neither a letter nor an
        // operator, the result is empty and the position does not move.
        int start = scriptPosition;
        int length = scriptText.length();
        char ch = scriptText.charAt(start);
        int end = start;
        // The operator test runs after end is incremented, so the operator ends up inside the
        // substring.
        for (; ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || isOperator(ch); ch = scriptText.charAt(end)) {
            end++;
            if (isOperator(ch) || end >= length) {
                break;
            }
        }

        String result;
        if (end >= start) {
            result = scriptText.substring(start, end);
            scriptPosition = end;
        } else {
            result = null;
        }

        return result;
    }


    // Skips the given number of characters and reads a token of letters, digits and '_'.
    static final String runCommand(int skip) {
        // Advances past skip characters, then reads a run of letters, digits and '_'. For
        // "%name+1" with skip 1, it returns "name" and leaves the position on '+'. A run that
        // reaches the end of the text includes the last character, and an empty run leaves the
        // position just after the skipped characters.
        scriptPosition += skip;
        int start = scriptPosition;
        int length = scriptText.length();
        char ch = scriptText.charAt(start);
        int end = start;
        // The loop body is empty: the condition both tests the character and advances end, and the
        // update fetches the next character.
        for (; (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '_')
                && ++end < length; ch = scriptText.charAt(end)) {
        }

        String result;
        if (end >= start) {
            result = scriptText.substring(start, end);
            scriptPosition = end;
        } else {
            scriptPosition -= skip;
            result = null;
        }

        return result;
    }

    /**
     * Shows the active fighter's name (or "script"), the command character, the fighter's side (or
     * -1) and the rest of the script from the current position. This lets the failing command be
     * found in the text.
     */
    static final void reportError(char command) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(activeFighter == null ? "script" : activeFighter.name).append(" '").append(command).append("")
                .append(activeFighter == null ? -1 : activeFighter.side).append(scriptText.substring(scriptPosition));
        GameLoader.showError(buffer.toString());
    }


    /**
     * Runs a widget's script. The position is resumed from levelB, uppercase commands use
     * fighters[0] and lowercase ones fighters[1], and there is no counterpart sprite. A 'Q' is
     * consumed and ends the run for this frame. Reaching the last two characters discards the
     * widget by clearing its label and setting state -1. Unlike runScript, there is no command
     * budget, so a script without 'Q' or a stop runs until one of these happens.
     */
    static final void runState(Widget widget) {
        activeScript = widget;
        scriptSprite = widget;
        activeSprite = widget;
        scriptSprite.globalScale = scriptSprite.scaleCount;
        scriptPosition = scriptSprite.levelB;
        activeFighter = fighters[0];
        incomingFighter = fighters[1];
        otherSprite = null;
        scriptText = scriptSprite.label;
        scriptStopped = false;

        // scriptStopped is set by the '.' widget-end command or by a forced 'D' state change.
        while (!scriptStopped) {
            currentChar = scriptText.charAt(scriptPosition);
            if (currentChar >= 'a' && currentChar <= 'z') {
                activeFighter = fighters[1];
                incomingFighter = fighters[0];
            } else {
                activeFighter = fighters[0];
                incomingFighter = fighters[1];
            }

            // Blanks and '_' separate commands and cost nothing.
            if (currentChar == ' ' || currentChar == '_') {
                ++scriptPosition;
            } else if (currentChar == 'Q') {
                ++scriptPosition;
                break;
            } else {
                // Every command needs two lookahead characters. Running this close to the end is
                // treated as the end of the widget.
                if (scriptPosition + 2 >= scriptText.length()) {
                    widget.label = null;
                    widget.state = -1;
                    break;
                }

                nextChar = scriptText.charAt(scriptPosition + 1);
                nextNextChar = scriptText.charAt(scriptPosition + 2);
                executeCommand(currentChar);
            }
        }

        // The saved position is where the next frame resumes: just after the 'Q', or wherever the
        // stopping command left it.
        scriptSprite.levelB = scriptPosition;
        activeSprite = null;
        scriptSprite = null;
        activeScript = null;
    }


    /**
     * Acts only on the main sprite (slot 0) while it is moving under XV, YV or VV and before an
     * effect has fired since the velocity was last set. direction is the facing times the sign of
     * velX, so facing -1 while moving +3 gives -1. Low, fast vertical motion spawns effect 8 or 4.
     * Low motion with negative velY spawns effect 9. Horizontal speed above 5 spawns effect 5 and
     * may start an 8-long white trail.
     */
    static final void spawnHitEffect(EntityData sprite) {
        if (!sprite.flagThree && (sprite.flagOne || sprite.flagTwo) && sprite.slotIndex == 0) {
            // direction is 0 when the sprite has no horizontal velocity, which selects effect 8
            // below.
            int direction = (int) (sprite.scaleCount * sign(sprite.velX));
            // flagThree blocks a second effect until a new velocity command clears it.
            if (sprite.posY < 20.0F && sprite.flagTwo && sprite.velY > 3.0F) {
                if (direction == 0 && sprite.flagOne) {
                    spawnEffect(8, sprite, sprite.scaleCount);
                    sprite.flagThree = true;
                } else {
                    spawnEffect(4, sprite, direction);
                    sprite.flagThree = true;
                }
            } else if (sprite.velY < 0.0F && sprite.flagTwo && sprite.posY < 10.0F) {
                // flagThree is not set in this branch, so effect 9 can repeat on each frame that
                // meets the condition.
                spawnEffect(9, sprite, sprite.scaleCount);
            } else if (sprite.flagOne && Math.abs(sprite.velX) > 5.0F) {
                // Speeds of 5 or less in either direction spawn nothing.
                spawnEffect(5, sprite, direction);
                sprite.flagThree = true;
                // A trail starts only during a power flash and only when no trail is already
                // running. Its counters restart at 0 so the trail fills from its first entry.
                if (activeFighter.flashPower > 0 && activeFighter.trailLength == 0) {
                    activeFighter.trailLength = 8;
                    activeFighter.tint[0] = 1.0F;
                    activeFighter.tint[1] = 1.0F;
                    activeFighter.tint[2] = 1.0F;
                    activeFighter.tint[3] = 1.0F;
                    activeFighter.trailCount = 0;
                    activeFighter.trailIndex = 0;
                    activeFighter.trailActive = 0;
                }
            }
        }

    }


    /**
     * Translates an effect id into a spawnProjectile call at the sprite's x and a fixed y of 182.
     * Ids 4 and 5 use the given direction, while 8 and 9 use the sprite's facing. It returns
     * false, without spawning, for any other id.
     */
    static final boolean spawnEffect(int effect, EntityData sprite, int direction) {
        switch (effect) {
            case 4:
                spawnProjectile(sprite.posX, 182.0F, 4, direction);
                return true;
            case 5:
                spawnProjectile(sprite.posX, 182.0F, 5, direction);
                return true;
            case 8:
                spawnProjectile(sprite.posX, 182.0F, 8, sprite.scaleCount);
                return true;
            case 9:
                // Effect 9 jitters x by randomSeeded(-4, 4) times 8 so that repeated effects do
                // not stack on one pixel.
                spawnProjectile(sprite.posX + GameLoader.randomSeeded(-4, 4) * 8, 182.0F, 9, sprite.scaleCount);
                return true;
            default:
                return false;
        }
    }


    // Reads a number, a register (#n / ^n), a variable (%name) or a random choice ([a,b] / [a;b;...]).
    static final float readNumber(int skip) {
        scriptPosition += skip;
        int start = scriptPosition;
        int length = scriptText.length();
        char ch = scriptText.charAt(start);
        EntityData source;
        int end;
        // Any character other than '#' and '^' goes down the literal, variable and bracket paths,
        // and source stays null.
        if (ch != '#' && ch != '^') {
            if (ch == '%') {
                isIntegerLiteral = false;
                // Variable values count as non-integer, so the rotation commands do not apply
                // their 256-units-per-turn conversion to them.
                return readVariable(runCommand(1));
            }

            if (ch == '[') {
                // Position before the skip, restored if the bracket turns out not to hold a valid
                // pair.
                int restore = scriptPosition - skip;
                float low = readNumber(1);
                // A ';' after the first value marks a list, even if later separators are ','.
                boolean listed = scriptText.charAt(scriptPosition) == ';';
                float high = readNumber(1);
                char separator = scriptText.charAt(scriptPosition);
                // The pair form needs ']' right after the second value and a number in it.
                // Anything else gives NaN and rewinds to before the bracket.
                if (separator != ';' && separator != ',' && !listed) {
                    if (separator == ']' && !isNamedRef) {
                        ++scriptPosition;
                        // isIntegerLiteral reflects only the second bound. "[2,5]" uses
                        // randomInt(2, 5), while "[0.5,1]" gives nextRandom() * 0.5 + 0.5.
                        return isIntegerLiteral ? GameLoader.randomInt((int) low, (int) high)
                                : GameLoader.nextRandom() * (high - low) + low;
                    }

                    isNamedRef = true;
                    scriptPosition = restore;
                    return Float.NaN;
                }

                // Also reached by "[a,b,c]", because a ',' after the second value also leads here.
                // Entries from the third onward are read until ']'.
                int count = 2;
                bracketValues[0] = low;
                bracketValues[1] = high;

                while (separator != ']') {
                    bracketValues[count] = readNumber(1);
                    separator = scriptText.charAt(scriptPosition);
                    ++count;
                }

                // After the loop, count is one past the last entry, and the decrement makes it the
                // index of the last entry. For "[1;2;3]", count ends at 2 and randomInt(0, 2)
                // chooses the index.
                ++scriptPosition;
                count--;
                return bracketValues[GameLoader.randomInt(0, count)];
            }

            // The '-' stays inside the substring because start is not moved, so parseFloat sees
            // "-3" and returns a negative value.
            if (ch == '-') {
                end = start + 1;
                ch = scriptText.charAt(end);
                source = null;
            } else if (ch == '+') {
                // A leading '+' is dropped before parsing.
                start++;
                ch = scriptText.charAt(start);
                end = start;
                source = null;
            } else {
                source = null;
                end = start;
            }
        } else {
            // '#' selects the active sprite and '^' the counterpart, and the marker itself is
            // excluded from the parsed digits.
            source = ch == '#' ? activeSprite : otherSprite;
            start++;
            ch = scriptText.charAt(start);
            end = start;
        }

        // Digits and '.' form the literal, and any '.' clears isIntegerLiteral.
        if (ch >= '0' && ch <= '9' || ch == '.') {
            isIntegerLiteral = true;
            for (; ch >= '0' && ch <= '9' || ch == '.'; ch = scriptText.charAt(end)) {
                if (ch == '.') {
                    isIntegerLiteral = false;
                }

                // Stops at the end of the text so that a literal ending the script is still read.
                if (++end >= length) {
                    break;
                }
            }

            scriptPosition = end;
            isNamedRef = false;
            // With a register marker, the digits are an index rather than a value.
            if (source != null) {
                if (!isIntegerLiteral) {
                    // register.effect, e.g. #3.2 is register 3 of effect 2
                    float reference = Float.parseFloat(scriptText.substring(start, end));
                    // The fraction selects the effect. 3.2 - 3 is about 0.2, times 10 rounds to 2,
                    // so only one digit after the point can name an effect: #3.12 would select
                    // effect 1.
                    int register = (int) reference;
                    return (source == activeSprite ? activeFighter : incomingFighter).effects[Math.round((reference - register) * 10.0F)].matrix[register];
                }

                // A register read counts as non-integer, like a variable.
                isIntegerLiteral = false;
                return source.matrix[Integer.parseInt(scriptText.substring(start, end))];
            }

            // Plain literal, including any leading '-'.
            return Float.parseFloat(scriptText.substring(start, end));
        }

        // Undoes the skip so that the caller's name-based fallback starts from the same place.
        scriptPosition -= skip;
        isNamedRef = true;
        return Float.NaN;
    }


    /**
     * Uppercases the command, because the runners have already switched fighters for lowercase
     * commands. Each branch reads its own operands and leaves scriptPosition after them, and
     * unknown characters are skipped one at a time by the default case. Shared lookahead
     * (nextChar, nextNextChar) tells the branches apart, so the runner must load it before
     * calling.
     */
    static final void executeCommand(char command) {
        switch (Character.toUpperCase(command)) {
            case 'X': {
                // "X+n" and "X-n" set the horizontal draw offset. The sign character is skipped
                // along with 'X' and applied here.
                if (nextChar == '+') {
                    activeSprite.offsetX = readNumber(2);
                } else if (nextChar == '-') {
                    activeSprite.offsetX = -readNumber(2);
                } else if (nextChar == 'V') {
                    // "XV " (followed by a space) integrates one step: velX gains accelX*speed,
                    // then posX moves by velX*facing*speed. With velX 4, accelX -1, speed 1 and
                    // facing -1, velX becomes 3 and posX decreases by 3. Only the running sprite
                    // is pushed apart from fighter2's main sprite.
                    if (nextNextChar == ' ') {
                        scriptPosition += 2;
                        activeSprite.velX = activeSprite.velX + activeSprite.accelX * speed;
                        float step = activeSprite.velX * activeSprite.scaleCount * speed;
                        activeSprite.posX += step;
                        activeSprite.flagOne = true;
                        if (activeSprite == scriptSprite) {
                            FightEngine.separateFighters(activeSprite, fighter2.effects[0], step);
                        }
                    } else {
                        // "XVn" sets the velocity and clears the motion and effect flags, so
                        // integration and spawnHitEffect start afresh.
                        activeSprite.velX = readNumber(2);
                        // Boosts walking speed for the fighter's main sprite in action 1 or 69
                        // when a secret level or attack mode 1 is active. The factor is 1.4 +
                        // 0.2*secret, so secret 2 gives 1.8.
                        if (activeFighter != null && (activeFighter.secret > 0 || activeFighter.attackMode == 1) && activeSprite == activeFighter.effects[0] && (activeFighter.action == 1 || activeFighter.action == 69)) {
                            activeSprite.velX *= 1.4F + activeFighter.secret * 0.2F;
                        }

                        activeSprite.flagThree = false;
                        activeSprite.flagOne = false;
                    }
                } else if (nextChar != 'R' && nextChar != 'r') {
                    if (nextChar != 'C' && nextChar != 'c') {
                        if (nextChar != 'G' && nextChar != 'g') {
                            // "XTn" sets the horizontal acceleration used by the integration
                            // commands.
                            if (nextChar == 'T') {
                                activeSprite.accelX = readNumber(2);
                            } else if (activeScript == null) {
                                // Plain "Xn" places the sprite. Fighter scripts mirror it as 512 -
                                // n when facing negative, and widget scripts mirror it as 320 - n,
                                // so X100 facing left gives 412 or 220.
                                activeSprite.posX = activeSprite.globalScale < 0.0F ? 512.0F - readNumber(1) : readNumber(1);
                            } else {
                                activeSprite.posX = activeSprite.scaleCount < 0 ? 320.0F - readNumber(1) : readNumber(1);
                            }
                        } else {
                            // "XG" moves towards a point measured from stageRight, mirrored as
                            // stageRight + 240 - n.
                            if (activeSprite.scaleCount > 0) {
                                targetAngle = readNumber(2) + current.stageRight;
                            } else {
                                targetAngle = current.stageRight + 240.0F - readNumber(2);
                            }

                            // Moves by at most the running sprite's register 3 per command. Closer
                            // than that, it snaps to the target and clears flagOne. For example,
                            // posX 100, target 110 and step 4 give 104 with flagOne set.
                            angleDelta = targetAngle - activeSprite.posX;
                            if (angleDelta != 0.0F) {
                                tempValue = scriptSprite.matrix[3];
                                if (Math.abs(angleDelta) < tempValue) {
                                    activeSprite.posX = targetAngle;
                                    activeSprite.flagOne = false;
                                } else {
                                    activeSprite.posX += sign(angleDelta) * tempValue;
                                    activeSprite.flagOne = true;
                                }
                            }
                        }
                    } else {
                        // The reference defaults to the counterpart. "XC" run on a sprite other
                        // than the fighter's main sprite measures from that main sprite instead.
                        EntityData reference = otherSprite;
                        if (nextChar == 'C' && activeSprite != activeFighter.effects[0]) {
                            reference = activeFighter.effects[0];
                        }

                        // A doubled letter ("XCC" or "Xcc") picks the reference by the sprite's
                        // register 5 from the own or incoming fighter's effects, and consumes the
                        // extra character.
                        if (nextChar == nextNextChar) {
                            if (nextChar == 'C') {
                                reference = activeFighter.effects[(int) activeSprite.matrix[5]];
                            } else {
                                reference = incomingFighter.effects[(int) activeSprite.matrix[5]];
                            }

                            ++scriptPosition;
                        }

                        // The offset is mirrored by the reference's facing, so n 20 from a
                        // reference at 100 facing -1 targets 80.
                        targetAngle = readNumber(2) * reference.scaleCount + reference.posX;
                        angleDelta = targetAngle - activeSprite.posX;
                        if (angleDelta != 0.0F) {
                            tempValue = scriptSprite.matrix[3];
                            if (Math.abs(angleDelta) < tempValue) {
                                activeSprite.posX = targetAngle;
                                activeSprite.flagOne = false;
                            } else {
                                activeSprite.posX += sign(angleDelta) * tempValue;
                                activeSprite.flagOne = true;
                            }
                        }
                    }
                } else {
                    // "XR" places the sprite relative to the counterpart. "Xr" places it relative
                    // to the sprite held in the fighter's attributes. Neither moves gradually.
                    EntityData reference = otherSprite;
                    if (nextChar != 'R') {
                        reference = activeFighter.attributes.owner;
                    }

                    activeSprite.posX = readNumber(2) * reference.scaleCount + reference.posX;
                }
                break;
            }
            case 'Y': {
                // "Y+n" and "Y-n" set the vertical draw offset, mirroring the X forms.
                if (nextChar == '+') {
                    activeSprite.offsetY = readNumber(2);
                } else if (nextChar == '-') {
                    activeSprite.offsetY = -readNumber(2);
                } else if (nextChar == 'V') {
                    // "YV " updates posY with the old velocity before applying acceleration, the
                    // reverse of the X order. posY 10, velY 2 and accelY -1 give posY 12 and velY
                    // 1.
                    if (nextNextChar == ' ') {
                        scriptPosition += 2;
                        activeSprite.posY = activeSprite.posY + activeSprite.velY * speed;
                        activeSprite.velY = activeSprite.velY + activeSprite.accelY * speed;
                        activeSprite.flagTwo = true;
                    } else {
                        // Setting vertical velocity clears flagTwo and flagThree, like "XVn".
                        activeSprite.velY = readNumber(2);
                        activeSprite.flagThree = false;
                        activeSprite.flagTwo = false;
                    }
                } else if (nextChar != 'R' && nextChar != 'r') {
                    if (nextChar != 'G' && nextChar != 'g') {
                        if (nextChar != 'C' && nextChar != 'c') {
                            if (nextChar == 'T') {
                                activeSprite.accelY = readNumber(2);
                            } else {
                                // Plain "Yn" sets posY with no mirroring.
                                activeSprite.posY = readNumber(1);
                                // Placing the fighter's main sprite at exactly 10 resets the
                                // opponent's juggle count.
                                if (activeSprite.posY == 10.0F && activeSprite == activeFighter.effects[0]) {
                                    incomingFighter.juggleCount = 0;
                                }
                            }
                        } else {
                            // "YC" has the same reference selection as "XC", but the offset is
                            // added without mirroring and the step comes from register 4.
                            EntityData reference = otherSprite;
                            if (nextChar == 'C' && activeSprite != activeFighter.effects[0]) {
                                reference = activeFighter.effects[0];
                            }

                            if (nextChar == nextNextChar) {
                                if (nextChar == 'C') {
                                    reference = activeFighter.effects[(int) activeSprite.matrix[5]];
                                } else {
                                    reference = incomingFighter.effects[(int) activeSprite.matrix[5]];
                                }

                                ++scriptPosition;
                            }

                            targetAngle = reference.posY + readNumber(2);
                            angleDelta = targetAngle - activeSprite.posY;
                            if (angleDelta != 0.0F) {
                                tempValue = scriptSprite.matrix[4];
                                if (Math.abs(angleDelta) < tempValue) {
                                    activeSprite.posY = targetAngle;
                                    activeSprite.flagTwo = false;
                                } else {
                                    activeSprite.posY += sign(angleDelta) * tempValue;
                                    activeSprite.flagTwo = true;
                                }
                            }
                        }
                    } else {
                        // "YG" moves towards floorY plus n, using register 4 as the step size.
                        targetAngle = current.floorY + readNumber(2);
                        angleDelta = targetAngle - activeSprite.posY;
                        if (angleDelta != 0.0F) {
                            tempValue = scriptSprite.matrix[4];
                            if (Math.abs(angleDelta) < tempValue) {
                                activeSprite.posY = targetAngle;
                                activeSprite.flagTwo = false;
                            } else {
                                activeSprite.posY += sign(angleDelta) * tempValue;
                                activeSprite.flagTwo = true;
                            }
                        }
                    }
                } else {
                    // "YR" and "Yr" place the sprite vertically relative to the counterpart or the
                    // attributes sprite.
                    EntityData reference = otherSprite;
                    if (nextChar != 'R') {
                        reference = activeFighter.attributes.owner;
                    }

                    activeSprite.posY = reference.posY + readNumber(2);
                }
                break;
            }
            case 'Z':
                // The sign is kept by readNumber, so "Z-2" with a main-sprite draw order of 5
                // gives 3, and "Z+2" gives 7.
                if (nextChar == '+' || nextChar == '-') {
                    activeSprite.stateB = activeFighter.effects[0].stateB + (int) readNumber(1);
                } else {
                    activeSprite.stateB = (int) readNumber(1);
                }
                break;
            case 'V': {
                // "VV" integrates both axes in one command. It sets both motion flags and
                // separates the sprite from the counterpart when it is the fighter's main sprite.
                if (currentChar == nextChar) {
                    scriptPosition += 2;
                    activeSprite.velX = activeSprite.velX + activeSprite.accelX * speed;
                    // Same horizontal step as "XV ", but the vertical step applies acceleration
                    // before moving, unlike "YV ".
                    float step = activeSprite.velX * speed * activeSprite.scaleCount;
                    activeSprite.posX = activeSprite.posX + step;
                    if (activeFighter != null && activeSprite == activeFighter.effects[0]) {
                        FightEngine.separateFighters(activeSprite, otherSprite, step);
                    }

                    activeSprite.velY = activeSprite.velY + activeSprite.accelY * speed;
                    activeSprite.posY = activeSprite.posY + activeSprite.velY * speed;
                    activeSprite.flagOne = true;
                    activeSprite.flagTwo = true;
                } else {
                    // "Vn" stores n in the transform. stateC takes the low four bits plus one,
                    // capped at 6, so n = 0x13 gives 4.
                    activeSprite.transform.stateB = (int) readNumber(1);
                    activeSprite.transform.stateC = Math.min(6, (activeSprite.transform.stateB & 15) + 1);
                    if (activeSprite == activeFighter.effects[0]) {
                        // For the fighter's main sprite, certain actions override that value: 16,
                        // 20, 24 and 70 give 4, while 17, 21 and 25 give 6. Among 18, 22 and 26,
                        // action 22 gives 3 and the others give 1.
                        if (activeFighter.action != 16 && activeFighter.action != 20 && activeFighter.action != 24 && activeFighter.action != 70) {
                            if (activeFighter.action == 17 || activeFighter.action == 21 || activeFighter.action == 25) {
                                activeSprite.transform.stateC = 6;
                            } else if (activeFighter.action == 18 || activeFighter.action == 22 || activeFighter.action == 26) {
                                activeSprite.transform.stateC = activeFighter.action == 22 ? 3 : 1;
                            }
                        } else {
                            activeSprite.transform.stateC = 4;
                        }
                    }

                    // stateA is always reset. With energy 5 and the fighter's recovered flag set,
                    // the stored value is zeroed as well.
                    activeSprite.transform.stateA = 0;
                    if (activeSprite.energy == 5 && activeFighter.recovered) {
                        activeSprite.transform.stateB = 0;
                    }

                    // Values above 2 count towards the fighter's chainHits.
                    if (activeSprite.transform.stateB > 2) {
                        ++activeFighter.chainHits;
                    }
                }
                break;
            }
            case 'R': {
                // "Return" resumes the text and position saved by the last Call. There is no
                // stack, so nested calls overwrite the saved pair.
                if (scriptText.substring(scriptPosition, scriptPosition + 6).equals("Return")) {
                    scriptPosition = scriptSprite.scriptReturn;
                    scriptText = scriptSprite.scriptStopText;
                    scriptSprite.label = scriptSprite.scriptStopText;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 4).equals("Rect")) {
                    // "Rect" takes the next sprite from the animation ring and queues it directly
                    // in fighterSprites.
                    Sprite rect = activeSprite.animation.next().sprite;
                    // "Rect()" covers the whole 320x240 screen. The +5 here and the +1 below step
                    // past all six characters.
                    if (scriptText.substring(scriptPosition + 4, scriptPosition + 6).equals("()")) {
                        rect.posX = 0.0F;
                        rect.posY = 0.0F;
                        rect.width = 320.0F;
                        rect.height = 240.0F;
                        scriptPosition += 5;
                    } else {
                        // Otherwise it reads x, y, width and height, each after a one-character
                        // separator. The +1 below then steps past the closing character.
                        rect.posX = readNumber(5);
                        rect.posY = readNumber(1);
                        rect.width = readNumber(1);
                        rect.height = readNumber(1);
                    }

                    rect.order = activeSprite.stateB;
                    // A positive image index textures the rectangle with u spanning the texture
                    // width and v set to the same value, and frame is negated to mark a texture
                    // id.
                    if (imageIndex <= 0) {
                        rect.frame = -1;
                    } else {
                        rect.frame = -imageIndex;
                        rect.u0 = 0.0F;
                        rect.v0 = 0.0F;
                        rect.u1 = GameLoader.platform.getTextureWidth(imageIndex);
                        rect.v1 = rect.u1;
                    }

                    rect.index = globalShader;
                    copy4(rect.color, activeSprite.colorValues);
                    FightEngine.fighterSprites[FightEngine.spriteCount++] = rect;
                    // Marks an opaque rectangle that covers at least the whole screen.
                    rect.pendingFlag = rect.color[3] == 1.0F && rect.posX <= 0.0F && rect.posY <= 0.0F && rect.width >= 320.0F && rect.height >= 240.0F;
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 6).equals("Render")) {
                    // "Render" draws a part of the owner's sheet as a quad. readNumber(7) skips
                    // the seven characters of "Render(" and reads the part index.
                    Sprite rendered = activeSprite.animation.next().sprite;
                    scratchInt = (int) readNumber(7);
                    Viewport part = activeSprite.owner.parts[scratchInt];
                    // A following ',' supplies x, y, width, height and a colour name. Otherwise
                    // the part fills the screen in the default colour.
                    if (scriptText.charAt(scriptPosition) == ',') {
                        rendered.posX = readNumber(1);
                        rendered.posY = readNumber(1);
                        rendered.width = readNumber(1);
                        rendered.height = readNumber(1);
                        GameLoader.parseColor(rendered.color, runCommand(1));
                    } else {
                        rendered.posX = 0.0F;
                        rendered.posY = 0.0F;
                        rendered.width = 320.0F;
                        rendered.height = 240.0F;
                        copy4(rendered.color, Platform.defaultColor);
                    }

                    // Texture coordinates come straight from the part's stored offsets.
                    rendered.u0 = part.offsetA;
                    rendered.v0 = part.offsetC;
                    rendered.u1 = part.offsetE;
                    rendered.v1 = part.offsetF;
                    rendered.order = activeSprite.stateB;
                    // The frame is the negated texture index of the part's anchor, as in Rect.
                    rendered.frame = -activeSprite.owner.indices[part.anchor];
                    rendered.index = 0;
                    FightEngine.fighterSprites[FightEngine.spriteCount++] = rendered;
                    ++scriptPosition;
                } else if (nextChar == '+' || nextChar == '-') {
                    // "R+n" and "R-n" rotate by n each command, scaled by speed and facing.
                    // Integer literals are in 256ths of a turn, so 64 becomes 90 degrees. angleZ
                    // is decreased, so a positive n turns towards smaller angles when facing +1.
                    tempValue = readNumber(1);
                    if (isIntegerLiteral) {
                        tempValue = tempValue * 360.0F / 256.0F;
                    }

                    activeSprite.angleZ -= speed * activeSprite.globalScale * tempValue;
                } else if (nextChar == 'C') {
                    // "RC" turns towards a target angle, and integer targets use the same 256-unit
                    // conversion.
                    targetAngle = readNumber(2);
                    if (isIntegerLiteral) {
                        targetAngle = targetAngle * 360.0F / 256.0F;
                    }

                    // A negative target is lifted once into the positive range, so -90 becomes
                    // 270.
                    if (targetAngle < 0.0F) {
                        targetAngle += 360.0F;
                    }

                    // A difference larger than 180 in magnitude is negated to turn the other way.
                    // From 10 towards 350, the delta 340 becomes -340, so the step decreases the
                    // angle.
                    angleDelta = targetAngle - activeSprite.angleZ;
                    if (Math.abs(angleDelta) > 180.0F) {
                        angleDelta = -angleDelta;
                    }

                    // Steps by register 2 of the running sprite, scaled by speed and facing. It
                    // snaps when closer than one step.
                    if (angleDelta != 0.0F) {
                        tempValue = scriptSprite.matrix[2];
                        if (Math.abs(angleDelta) < tempValue) {
                            activeSprite.angleZ = targetAngle;
                        } else {
                            activeSprite.angleZ += speed * activeSprite.globalScale * sign(angleDelta) * tempValue;
                        }
                    }
                } else {
                    // Plain "Rn" sets the angle. Integer literals are converted and negated, so
                    // R64 gives -90 while R90.0 gives 90, and the result is mirrored as 360 -
                    // angle when facing negative.
                    tempValue = readNumber(1);
                    if (isIntegerLiteral) {
                        tempValue = -(tempValue * 360.0F) / 256.0F;
                    }

                    activeSprite.angleZ = tempValue;
                    if (activeSprite.globalScale < 0.0F) {
                        activeSprite.angleZ = 360.0F - activeSprite.angleZ;
                    }
                }
                break;
            }
            case 'M':
                // "M+n" and "M-n" adjust ratioD in the transform.
                if (nextChar == '+') {
                    activeSprite.transform.ratioD += readNumber(2);
                } else if (nextChar == '-') {
                    activeSprite.transform.ratioD -= readNumber(2);
                } else {
                    // Plain "Mn" is divided among the fighter's hits when hitCount exceeds 1, so
                    // M6 with 3 hits gives 2.
                    activeSprite.transform.ratioD = readNumber(1);
                    if (activeFighter.hitCount > 1) {
                        activeSprite.transform.ratioD *= 1.0F / activeFighter.hitCount;
                    }
                }
                break;
            case '(':
                // loop start
                ++scriptPosition;
                // Pushes the position just after '(' on the running sprite's loop stack, whose
                // depth is flagBits. A full stack reports an error instead, and the matching ')'
                // then works on the outer level.
                if (scriptSprite.flagBits < scriptSprite.intArray.length) {
                    scriptSprite.intArray[scriptSprite.flagBits++] = scriptPosition;
                } else {
                    reportError(currentChar);
                }
                break;
            case 'N':
                // "NN-" flips only the float facing, and "NNO" copies the counterpart's. The extra
                // +1 plus the +2 below step past all three characters.
                if (currentChar == nextChar) {
                    if (nextNextChar == '-') {
                        activeSprite.globalScale = -activeSprite.globalScale;
                    } else if (nextNextChar == 'O') {
                        activeSprite.globalScale = otherSprite.globalScale;
                    }

                    ++scriptPosition;
                } else if (nextChar == 'C') {
                    // "NC" lets checkFacing settle the integer facing, then syncs the float facing
                    // from it.
                    FightEngine.checkFacing(activeSprite, activeSprite == activeFighter.effects[0] ? activeFighter : null, incomingFighter);
                    activeSprite.globalScale = activeSprite.scaleCount;
                } else if (nextChar == '-') {
                    // "N-", "N0", "N1" and "NO" set the integer facing by flipping it, forcing +1,
                    // forcing -1 or copying the counterpart, and keep both facings equal.
                    activeSprite.scaleCount = -activeSprite.scaleCount;
                    activeSprite.globalScale = activeSprite.scaleCount;
                } else if (nextChar == '0') {
                    activeSprite.scaleCount = 1;
                    activeSprite.globalScale = 1.0F;
                } else if (nextChar == '1') {
                    activeSprite.scaleCount = -1;
                    activeSprite.globalScale = -1.0F;
                } else if (nextChar == 'O') {
                    activeSprite.scaleCount = otherSprite.scaleCount;
                    activeSprite.globalScale = activeSprite.scaleCount;
                }

                // All N forms step past two characters here.
                scriptPosition += 2;
                break;
            case 'O':
                // "On" moves the sprite vertically by n per unit of speed.
                tempValue = readNumber(1);
                activeSprite.posY += tempValue * speed;
                break;
            case 'P': {
                // "PTn" shows line n of the widget's text lines, where a negative n reads the line
                // number from register -n. Outside widget scripts nothing changes.
                if (nextChar == 'T') {
                    int line = (int) readNumber(2);
                    // Negative operands are register references here: -3 reads register 3.
                    if (line < 0) {
                        line = (int) activeSprite.matrix[-line];
                    }

                    if (activeScript != null) {
                        activeScript.text = activeScript.lines[line];
                    }
                    break;
                }

                // Any other P command hides widget text before drawing a part.
                if (activeScript != null) {
                    activeScript.text = null;
                }

                // "Pn" draws part n of the owner's sheet, with a negative n read from a register.
                int partIndex = (int) readNumber(1);
                if (partIndex < 0) {
                    partIndex = (int) activeSprite.matrix[-partIndex];
                }

                activeSprite.partIndex = partIndex;
                // Widget scripts only record the part index and draw nothing.
                if (activeScript == null) {
                    if (activeFighter == null) {
                        // Without a fighter, the part is built directly. Parts flagged 0x80 use
                        // index 1 with colours scaled by alpha and full opacity, while others use
                        // register 15 as the index and carry alpha in the colour.
                        Viewport part = activeSprite.owner.parts[partIndex];
                        // Alpha is kept in 10000ths, so 5000 is 0.5.
                        float alpha = activeSprite.alpha / 10000.0F;
                        Slot slot;
                        if ((part.flags & 0x80) != 0) {
                            slot = makeDrawable(activeSprite, activeSprite.animation, 1, tint(activeSprite.colorValues[0] * alpha, activeSprite.colorValues[1] * alpha, activeSprite.colorValues[2] * alpha, 1.0F));
                        } else {
                            slot = makeDrawable(activeSprite, activeSprite.animation, (int) activeSprite.matrix[15], tint(activeSprite.colorValues[0], activeSprite.colorValues[1], activeSprite.colorValues[2], alpha));
                        }

                        slot.sprite.extraData = blendColors;
                        FightEngine.buildSprite(part, slot, activeSprite.owner.indices[part.anchor], true);
                        break;
                    }

                    // draw each sprite only once per frame
                    if (activeSprite.drawFrame == 0) {
                        // A sprite with drawFrame 0 claims the current frameId and resets its
                        // animation ring (and, for the main sprite, the fighter's element ring). A
                        // sprite claimed for a different frameId draws nothing, and one claimed
                        // for this frameId draws again.
                        activeSprite.animation.next = 0;
                        activeSprite.drawFrame = scriptSprite.frameId;
                        activeSprite.counterX = 0;
                        if (activeSprite.slotIndex == 0 && activeFighter != null) {
                            activeFighter.elementRing.next = 0;
                        }
                    } else if (activeSprite.drawFrame != scriptSprite.frameId) {
                        break;
                    }

                    // A part index past the end of the owner's parts falls back to part 0.
                    Viewport part = activeSprite.owner.parts[partIndex < activeSprite.owner.parts.length ? partIndex : 0];
                    // The low four flag bits give the layer. Layer 0 is treated as the body for
                    // censor, shadow, glow and trail purposes.
                    int layer = part.flags & 0xf;
                    // Censor applies to the first five slots on layer 0. Values below 64 use
                    // hitTable, and larger values are used as they are. Censor 37, for example,
                    // reads row 2, column 5.
                    if (activeFighter != null && activeFighter.censor > 0.0F && activeSprite.slotIndex < 5 && layer == 0) {
                        int censor = (int) activeFighter.censor;
                        // The first four element-ring layers are set to -1 on every censored draw,
                        // before the visibility check.
                        int visible = censor < 64 ? hitTable[censor / 16][censor & 7] : censor;
                        activeFighter.elementRing.elements[0].layer = -1;
                        activeFighter.elementRing.elements[1].layer = -1;
                        activeFighter.elementRing.elements[2].layer = -1;
                        activeFighter.elementRing.elements[3].layer = -1;
                        if (visible == 0) {
                            break;
                        }
                    }

                    // Hitboxes are built for every drawn part, including ones the censor would
                    // hide later.
                    FightEngine.buildHitboxes(activeSprite, partIndex);
                    // The flash overlay applies while flash alpha and drawMode are positive, and
                    // only to layers between flashStart and flashEnd. It is drawn before the body
                    // with index 1024, and secret 6 scales every layer by 1.25.
                    if (activeFighter.colorScale[3] > 0.0F && activeFighter.drawMode > 0 && (part.flags & 0x80) == 0 && layer >= activeFighter.flashStart && layer <= activeFighter.flashEnd) {
                        Slot flash = makeDrawable(activeSprite, activeSprite.animation, 1024, activeFighter.colorScale);
                        if (activeFighter.secret == 6) {
                            flash.sx *= 1.25F;
                            flash.sy *= 1.25F;
                        }
                        FightEngine.buildSpriteFromCursor(flash);
                    }

                    // With mode bit 2, the body gets a palette overlay during actions 54, 55 and
                    // 64 when register 5 holds a palette from 0 to 2.
                    if ((current.mode & 2) != 0) {
                        int palette = (int) activeSprite.matrix[5];
                        if (layer == 0 && palette >= 0 && palette < 3 && (activeFighter.action == 54 || activeFighter.action == 55 || activeFighter.action == 64)) {
                            FightEngine.buildSpriteFromCursor(makeDrawable(activeSprite, activeSprite.animation, 0, BattleHud.colorPalette[palette]));
                        }
                    } else if (current.mode == 32 && activeFighter.side == 0 && (activeFighter.pwRecovery > 0.0F || activeFighter.snapOutAlt > 0.0F && activeFighter.snapOut <= 0.0F)) {
                        // In mode 32, the side-0 fighter gets a doubled-brightness overlay while
                        // recovering or during the alternate snap-out window.
                        FightEngine.buildSpriteFromCursor(makeDrawable(activeSprite, activeSprite.animation, 1, GameLoader.tint(2.0F, 2.0F, 2.0F, 1.0F)));
                    }

                    // Draws the body itself. Flag 0x80 parts scale colours by alpha at full
                    // opacity. Other parts write alpha into the sprite's own colour and use the
                    // fighter's animFrame index with the side's move boxes.
                    float alpha = activeSprite.alpha / 10000.0F;
                    Slot body;
                    if ((part.flags & 0x80) != 0) {
                        body = makeDrawable(activeSprite, activeSprite.animation, 1, tint(activeSprite.colorValues[0] * alpha, activeSprite.colorValues[1] * alpha, alpha * activeSprite.colorValues[2], 1.0F));
                    } else {
                        // This write changes the sprite's stored colour, so the alpha stays in
                        // colorValues after drawing.
                        activeSprite.colorValues[3] = alpha;
                        body = makeDrawable(activeSprite, activeSprite.animation, activeFighter.animFrame, activeSprite.colorValues);
                        body.sprite.extraData = current.moveBoxes[activeFighter.side];
                    }

                    if (activeFighter.secret == 6) {
                        body.sx *= 1.25F;
                        body.sy *= 1.25F;
                    }

                    Sprite bodySprite = FightEngine.buildSpriteFromCursor(body);
                    // Event bits 0x38 tint the body in priority order: 0x20 swaps the index, 0x10
                    // gives a pulsing red and 8 gives a pulsing cyan. The changes go onto the
                    // slot's sprite after buildSpriteFromCursor has been called.
                    if ((activeFighter.eventFlags & 0x38) != 0 && layer == 0) {
                        if ((activeFighter.eventFlags & 0x20) != 0) {
                            body.sprite.index = pendingBlocked ? 256 : activeFighter.animFrame;
                        } else if ((activeFighter.eventFlags & 0x10) != 0) {
                            body.sprite.color[0] = 1.0F;
                            body.sprite.color[1] = BattleState.pulseB * 0.5F;
                            body.sprite.color[2] = BattleState.pulseB * 0.5F;
                        } else if ((activeFighter.eventFlags & 8) != 0) {
                            body.sprite.color[0] = BattleHud.pulseA * 0.25F;
                            body.sprite.color[1] = 1.0F;
                            body.sprite.color[2] = 1.0F;
                        }
                    }

                    // The main sprite's body casts a shadow through the fighter's element ring. y
                    // is mirrored as 21 - posY, so posY 10 gives 11, and the vertical scale is
                    // halved and flipped.
                    if (activeSprite.slotIndex == 0 && layer == 0 && activeSprite.shadows) {
                        Slot shadow = makeDrawable(activeSprite, activeFighter.elementRing, 1024, shadowColor);
                        shadow.y = 20.0F - activeSprite.posY + 1.0F;
                        shadow.vy = activeSprite.offsetY;
                        shadow.sy = activeSprite.angleY * -0.5F;
                        shadow.rot = 0.0F;
                        if (activeFighter.secret == 6) {
                            shadow.sx *= 1.25F;
                            shadow.sy *= 1.25F;
                        }
                    }

                    // An aura is drawn for event bits 0x804, for meditation (action 7) after its
                    // startup, for action 9 with register 0 positive and enough power, and in
                    // attack mode 1. It is limited to the main sprite's body with non-negative
                    // valueB.
                    if (((activeFighter.eventFlags & 0x804) != 0 || activeFighter.action == 7 && activeFighter.frameCount > meditateStartUpFrames
                            || activeFighter.action == 9 && activeSprite.matrix[0] > 0.0F && activeFighter.power >= powerThreshold || activeFighter.attackMode == 1)
                            && layer == 0 && activeSprite.slotIndex == 0 && activeSprite.valueB >= 0) {
                        // Lowers the draw order by one while the glow slot is made, so the glow
                        // sits behind the body, and restores it afterwards.
                        --activeSprite.stateB;
                        Slot glow;
                        if (activeFighter.action == 7) {
                            float strength;
                            // The meditation glow ramps from 0 at the end of startup to 1 at twice
                            // the startup. With a startup of 20 at frame 30, strength is 0.5.
                            if (activeFighter.frameCount > meditateStartUpFrames * 2) {
                                strength = 1.0F;
                            } else {
                                strength = (float) (activeFighter.frameCount - meditateStartUpFrames) / meditateStartUpFrames;
                            }

                            // phase runs 0 to 0.98 over a 50-frame cycle, and alpha 1 - phase^3
                            // fades as the glow grows.
                            float phase = 0.02F * (activeFighter.frameCount % 50);
                            Slot pulse = makeDrawable(activeSprite, activeSprite.animation, 256, GameLoader.tint(1.0F, 1.0F, 1.0F, 1.0F - phase * phase * phase));
                            pulse.sx = activeSprite.angleX + strength * phase * 0.15F;
                            pulse.sy = strength * phase * 0.08F + activeSprite.angleY;
                            glow = pulse;
                        } else if (activeFighter.attackMode == 1) {
                            // In attack mode 1, phase runs from 0 to 1.45 over 30 frames. At frame
                            // 20 of the cycle phase is 1.0 and alpha is 0.
                            float phase = 0.05F * (activeFighter.frameCount % 30);
                            glow = makeDrawable(activeSprite, activeSprite.animation, 256, GameLoader.tint(0.0F, 1.0F, 1.0F, 1.0F - phase * phase * phase));
                            glow.sx = activeSprite.angleX + 0.15F * phase;
                            glow.sy = phase * 0.08F + activeSprite.angleY;
                        } else if (activeFighter.action == 9) {
                            // Action 9 starts its cycle at phase 0.4, so its glow never starts
                            // from zero size.
                            float phase = 0.02F * (activeFighter.frameCount % 30 + 20);
                            glow = makeDrawable(activeSprite, activeSprite.animation, 256, GameLoader.tint(1.0F, 1.0F, 1.0F, 1.0F - phase * phase * phase));
                            glow.sx = activeSprite.angleX + 0.2F * phase;
                            glow.sy = phase * 0.1F + activeSprite.angleY;
                        } else {
                            // Otherwise the event-bit aura is red when bit 0x800 is set, green
                            // otherwise, and its size pulses with pulseA.
                            glow = makeDrawable(activeSprite, activeSprite.animation, 1024, (activeFighter.eventFlags & 0x800) != 0 ? redTint : greenTint);
                            glow.sx = activeSprite.angleX + pulseA * 0.15F;
                            glow.sy = activeSprite.angleY + pulseA * 0.1F;
                        }

                        // Restores the body's draw order after the glow was made one step lower.
                        ++activeSprite.stateB;
                        glow.rot = 0.0F;
                        if (activeFighter.secret == 6) {
                            glow.sx *= 1.25F;
                            glow.sy *= 1.25F;
                        }

                        FightEngine.buildSpriteFromCursor(glow);
                    }

                    // The trail follows the sprite in slot trailOwner. Owner 0 draws only on the
                    // body layer, a positive owner draws on any layer, and the trail needs a
                    // positive length.
                    if (activeSprite.slotIndex == activeFighter.trailOwner && (activeFighter.trailOwner > 0 || layer == 0 && activeFighter.trailOwner == 0) && activeFighter.trailLength > 0) {
                        FightEngine.drawHitSparks(activeFighter);
                        // Every second frame, the built body sprite is copied into the trail ring.
                        if (bodySprite != null && (activeFighter.frameCount & 1) == 0) {
                            activeFighter.pending[activeFighter.trailIndex].copyFrom(bodySprite);
                            ++activeFighter.trailIndex;
                            // The index wraps at the trail length, so with length 8, index 7 goes
                            // to 0. trailCount saturates at the length.
                            activeFighter.trailIndex %= activeFighter.trailLength;
                            ++activeFighter.trailCount;
                            if (activeFighter.trailCount > activeFighter.trailLength) {
                                activeFighter.trailCount = activeFighter.trailLength;
                            }
                        }
                    }
                }
                break;
            }
            default:
                // Unknown characters, including ones reached mid-token, are skipped one at a time.
                ++scriptPosition;
                break;
            case 'I': {
                // "If" evaluates a condition and skips the next space-delimited command when it
                // fails. ifNegated holds the expected result: true normally, false after '!'.
                if (nextChar == 'f') {
                    int savedPos = scriptPosition;
                    // The If is evaluated from its saved start, which the unknown-condition error
                    // message uses.
                    ifNegated = true;
                    scriptPosition += 3;
                    if (scriptText.charAt(scriptPosition) == '!') {
                        ifNegated = false;
                        ++scriptPosition;
                    }

                    // Starting ifResult opposite to the expectation means a condition that matches
                    // no branch always counts as failed.
                    ifResult = !ifNegated;
                    String condition;
                    // Register tests take exactly two characters, "T" and a digit. Other
                    // conditions are read as a word up to an operator.
                    if (scriptText.charAt(scriptPosition) == 'T') {
                        condition = scriptText.substring(scriptPosition, scriptPosition + 2);
                        scriptPosition += 2;
                    } else if (scriptText.charAt(scriptPosition) == '%') {
                        condition = "" + runCommand(1);
                    } else {
                        condition = readIdentifier();
                    }

                    // characters to skip after the condition
                    int skip = 1;
                    // Register tests compare with '>' or, for any other operator, equality. The
                    // digit after T selects the register, so "T3" reads register 3.
                    if (condition.charAt(0) == 'T') {
                        char operator = scriptText.charAt(scriptPosition);
                        // The operator is left in place for readNumber(2) to skip.
                        tempValue = activeSprite.matrix[condition.charAt(1) - 48];
                        if (operator == '>') {
                            ifResult = tempValue > readNumber(2);
                        } else {
                            ifResult = tempValue == readNumber(2);
                        }
                    } else if (condition.charAt(0) == '%') {
                        char operator = scriptText.charAt(scriptPosition);
                        tempValue = readVariable(condition.substring(1));
                        if (operator == '>') {
                            ifResult = tempValue > readNumber(2);
                        } else {
                            ifResult = tempValue == readNumber(2);
                        }
                    } else if (condition.equals("")) {
                        ifResult = (1 << (int) readNumber(0) & activeSprite.userFlags) != 0;
                    } else if (condition.equals("keydown(")) {
                        // keydown( looks up the key name's flag. A forced-input fighter always
                        // passes. The skip of 2 steps past the closing characters.
                        ifResult = activeFighter.flags[InputHandler.resolveKeyName(activeFighter, runCommand(0))];
                        if (activeFighter.forcedInput) {
                            ifResult = true;
                        }

                        skip = 2;
                    } else if (condition.equals("keypress(")) {
                        // keypress( accepts only a key found at an index above 0 that was pressed
                        // within the recent window.
                        int keyIndex = indexOf(runCommand(0), InputHandler.keyNames, InputHandler.keyNames.length);
                        if (keyIndex > 0) {
                            ifResult = InputHandler.hasRecentInput(activeFighter, 1.0F, InputHandler.keyChars[keyIndex]);
                        } else {
                            ifResult = false;
                        }

                        // A successful press resets the shared cursor timer, so the same press
                        // does not satisfy the next test.
                        if (ifResult) {
                            activeFighter.timers[InputHandler.cursor] = 0;
                        }

                        if (activeFighter.forcedInput) {
                            ifResult = true;
                        }

                        skip = 2;
                    } else if (condition.equals("hitres(")) {
                        // hitres( compares the running sprite's own hit result, or the incoming
                        // fighter's attributes when another sprite is active.
                        Attributes hit = activeSprite == rootSprite ? activeSprite.transform : incomingFighter.attributes;
                        scratchInt = (int) readNumber(0);
                        ifResult = hit.stateA == scratchInt;
                        skip = 2;
                    } else if (condition.equals("counter(")) {
                        // counter( passes when the bold flag matches whether the operand is
                        // nonzero.
                        ifResult = activeSprite.transform.bold == (readNumber(0) != 0.0F);
                        skip = 2;
                    } else if (condition.equals("connect(")) {
                        // connect( needs at least n connections on the active sprite.
                        ifResult = activeSprite.connectCount >= readNumber(0);
                        skip = 2;
                    } else if (condition.equals("exists(")) {
                        // exists( looks for "::name " only in the active sprite's scripts, unlike
                        // resolveLabel, which also tries the counterpart.
                        ifResult = findLabel("::" + runCommand(0) + " ", activeSprite) >= 0;
                        skip = 2;
                    } else if (condition.equals("power(")) {
                        scratchInt = (int) readNumber(0);
                        // power( passes when either fighter's flashPower exceeds n.
                        ifResult = fighters[0].flashPower > scratchInt || fighters[1].flashPower > scratchInt;
                        skip = 2;
                    } else if (condition.equals("easy(")) {
                        scratchInt = (int) readNumber(0);
                        // easy(1) passes for cursorState 0, easy(0) for any other state, and other
                        // operands never pass.
                        ifResult = activeFighter.cursorState == 0 && scratchInt == 1 || activeFighter.cursorState != 0 && scratchInt == 0;
                        skip = 2;
                    } else if (condition.equals("hit(")) {
                        scratchInt = (int) readNumber(0);
                        ifResult = activeSprite.hitCount >= scratchInt;
                        skip = 2;
                    } else if (condition.equals("mspec(")) {
                        scratchInt = (int) readNumber(0);
                        // mspec( with a negative operand passes when the mask is negative, and
                        // with a positive one when any bit overlaps. Zero never passes.
                        ifResult = scratchInt < 0 && activeFighter.specialMask < 0 || scratchInt > 0 && (activeFighter.specialMask & scratchInt) != 0;
                        skip = 2;
                    } else if (condition.equals("moving(")) {
                        String axes = runCommand(0);
                        // Each 'x' (ASCII 120) or 'y' (121) in the argument requires that axis to
                        // be moving. "xy" needs both, and other letters are ignored.
                        ifResult = !(axes.indexOf(120) >= 0 && !activeSprite.flagOne || axes.indexOf(121) >= 0 && !activeSprite.flagTwo);
                        skip = 2;
                    } else if (condition.equals("kont(")) {
                        ifResult = activeFighter.knockdown == (readNumber(0) != 0.0F);
                        skip = 2;
                    } else if (condition.equals("guard(")) {
                        // guard( passes whenever findTargetMove returns a move. The number is read
                        // only to consume it.
                        EntityData target = InputHandler.findTargetMove(activeFighter, incomingFighter, true);
                        tempValue = readNumber(0);
                        ifResult = target != null;
                        skip = 2;
                    } else if (condition.equals("dash(")) {
                        tempValue = readNumber(0);
                        // dash( asks tryCancelInput. A fighter with controlType 1 also passes at
                        // random, and forced input passes and sets register 5 to 1.
                        ifResult = InputHandler.tryCancelInput(activeFighter, (int) tempValue);
                        if (activeFighter.controlType == 1 && GameLoader.randomSeeded(0, 2) == 1) {
                            ifResult = true;
                        }

                        if (activeFighter.forcedInput) {
                            ifResult = true;
                            activeSprite.matrix[5] = 1.0F;
                        }

                        skip = 2;
                    } else if (condition.equals("Comb(")) {
                        // On success, the counters and timers are reset for each of the eight keys
                        // reported, and entries left at 0 reset key 0.
                        int[] keys = new int[8];
                        String sequence = runCommand(0);
                        // For cursorState above 4, a sequence starting "26" or "24" has every such
                        // pair rewritten. "2626" becomes "3636".
                        if (activeFighter.cursorState > 4) {
                            if (sequence.startsWith("26")) {
                                sequence = sequence.replace("26", "36");
                            } else if (sequence.startsWith("24")) {
                                sequence = sequence.replace("24", "14");
                            }
                        }

                        if (InputHandler.matchInputSequence(activeFighter, sequence, keys)) {
                            for (int i = 0; i < keys.length; ++i) {
                                int key = keys[i];
                                activeFighter.counters[key] = 0;
                                activeFighter.timers[key] = 0;
                            }

                            ifResult = true;
                        } else {
                            ifResult = false;
                        }

                        if (activeFighter.forcedInput) {
                            ifResult = true;
                        }

                        skip = 2;
                    } else if (condition.equals("")) {
                        if (activeSprite.scaleCount > 0) {
                            ifResult = activeSprite.posX > readNumber(1);
                        } else {
                            ifResult = 512.0F - activeSprite.posX > readNumber(1);
                        }
                    } else if (condition.equals("")) {
                        if (activeSprite.scaleCount > 0) {
                            ifResult = activeSprite.posX - current.stageLeft > readNumber(1);
                        } else {
                            ifResult = 240.0F - (activeSprite.posX - current.stageRight) > readNumber(1);
                        }
                    } else if (condition.equals("")) {
                        ifResult = activeSprite.posY == readNumber(1);
                    } else if (condition.equals("")) {
                        ifResult = activeSprite.posY < readNumber(1);
                    } else if (condition.equals("")) {
                        ifResult = activeSprite.posY > readNumber(1);
                    } else if (condition.equals("")) {
                        ifResult = Math.abs(activeSprite.posX - otherSprite.posX) < readNumber(1);
                    } else if (condition.equals("")) {
                        ifResult = Math.abs(activeSprite.posY - otherSprite.posY) < readNumber(1);
                    } else if (condition.equals("")) {
                        ifResult = activeFighter.stun < readNumber(1);
                    } else if (condition.equals("")) {
                        float required = readNumber(1);
                        ifResult = activeFighter.powerUsed || activeFighter.powerLocked || activeFighter.power < required;
                    } else if (condition.equals("hitpart=")) {
                        // hitpart= compares the incoming fighter's stored hit part, and hitpause>
                        // compares its scale.
                        ifResult = incomingFighter.attributes.stateD == readNumber(1);
                    } else if (condition.equals("hitpause>")) {
                        ifResult = incomingFighter.attributes.scale > readNumber(1);
                    } else if (condition.equals("inv>")) {
                        ifResult = activeFighter.invincible > readNumber(1);
                    } else if (condition.equals("recused")) {
                        ifResult = activeFighter.recovered;
                    } else if (condition.equals("mhitrange")) {
                        // mhitrange passes when the fighter's group is below the counterpart's
                        // transform scale.
                        ifResult = activeFighter.group < otherSprite.transform.scale;
                    } else if (condition.equals("action=")) {
                        // action= accepts a number or, when none is found, a name compared with
                        // the fighter's title.
                        int action = (int) readNumber(1);
                        if (isNamedRef) {
                            ifResult = activeFighter.title.equals(runCommand(1));
                        } else {
                            ifResult = activeFighter.action == action;
                        }
                    } else if (condition.equals("spevent=")) {
                        // spevent=n tests bit n of the event flags, so n 3 tests 8.
                        ifResult = (1 << (int) readNumber(1) & activeFighter.eventFlags) != 0;
                    } else if (condition.equals("secret>")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = activeFighter.secret > scratchInt;
                    } else if (condition.equals("secret=")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = activeFighter.secret == scratchInt;
                    } else if (condition.equals("wakeup=")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = activeFighter.wakeupType == scratchInt;
                    } else if (condition.equals("spalive(")) {
                        // spalive( with a number checks that slot's label. With a name, it
                        // searches effects 1 upward for a live one with that spriteName.
                        scratchInt = (int) readNumber(0);
                        if (isNamedRef) {
                            scratchInt = -1;
                            String name = runCommand(0);

                            for (int i = 1; i < activeFighter.effects.length; ++i) {
                                if (activeFighter.effects[i].label != null && activeFighter.effects[i].spriteName != null && activeFighter.effects[i].spriteName.equals(name)) {
                                    scratchInt = i;
                                    break;
                                }
                            }

                            ifResult = scratchInt >= 0;
                        } else {
                            // A negative slot number always fails.
                            ifResult = !(scratchInt < 0 || activeFighter.effects[scratchInt].label == null);
                        }

                        skip = 2;
                    } else if (condition.equals("")) {
                        int slot = (int) readNumber(1);
                        ifResult = activeSprite.slotIndex == slot;
                    } else if (condition.equals("")) {
                        int state = (int) readNumber(1);
                        ifResult = current.mode == state;
                    } else if (condition.equals("state(")) {
                        int state = (int) readNumber(0);
                        // state( reads the widget's state, so it only works inside widget scripts.
                        ifResult = activeScript.state == state;
                        skip = 2;
                    } else if (condition.equals("sptype=")) {
                        EntityData target;
                        // sptype= checks the running sprite itself or the sprite recorded in the
                        // incoming fighter's attributes. A name compares spriteName, and a number
                        // compares valueB.
                        if (activeSprite == rootSprite) {
                            target = activeSprite;
                        } else {
                            target = incomingFighter.attributes.owner;
                        }

                        int type = (int) readNumber(1);
                        if (isNamedRef) {
                            ifResult = target.spriteName != null && target.spriteName.equals(runCommand(1));
                        } else {
                            ifResult = target.valueB == type;
                        }
                    } else if (condition.equals("frcount>")) {
                        tempValue = readNumber(1);
                        ifResult = activeFighter.frameCount > tempValue;
                    } else if (condition.equals("wins=")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = activeFighter.roundWins == scratchInt;
                    } else if (condition.equals("battle=")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = current.battleId == scratchInt;
                    } else if (condition.equals("pwblue=")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = activeFighter.history[0] == scratchInt;
                    } else if (condition.equals("pwred=")) {
                        scratchInt = (int) readNumber(1);
                        ifResult = activeFighter.history[1] == scratchInt;
                    } else if (condition.equals("pwcond(")) {
                        tempValue = readNumber(0);
                        // pwcond(0) and pwcond(1) test power against the two impulse costs,
                        // pwcond(2) asks canDash and pwcond(-1) requires full power. Any other
                        // operand fails.
                        ifResult = tempValue == 0.0F && activeFighter.power >= activeFighter.impulseX || tempValue == 1.0F && activeFighter.power >= activeFighter.impulseY || tempValue == 2.0F && canDash(activeFighter)
                                || tempValue == -1.0F && activeFighter.power >= activeFighter.maxPower;
                        skip = 2;
                    } else if (condition.equals("pltype=")) {
                        ifResult = readNumber(1) == activeFighter.controlType;
                    } else if (condition.equals("fighter=")) {
                        ifResult = readNumber(1) == activeFighter.fighterType;
                    } else if (condition.equals("")) {
                        ifResult = readNumber(1) == (activeFighter.forcePalette > 0 ? 10 : current.colorIds[activeFighter.side]);
                    } else if (condition.equals("plside=")) {
                        ifResult = readNumber(1) == activeFighter.side;
                    } else if (condition.equals("throw(")) {
                        // The fighters must be closer than throwRange plus n, both at posY 10, and
                        // the target must not be invincible and must have transform scale above
                        // -1.
                        ifResult = Math.abs(activeSprite.posX - otherSprite.posX) - readNumber(0) < throwRange && activeSprite.posY == 10.0F && otherSprite.posY == 10.0F && otherSprite.transform.scale > -1.0F
                                && incomingFighter.invincible == 0.0F;
                        // A successful, non-negated throw plays sound 7 and sets up the hold.
                        // Negated tests only check the range.
                        if (ifResult && ifNegated) {
                            GameLoader.playSound(7);
                            // The target's escape window is throwEscapeFrames unless one of the
                            // listed states makes the throw unbreakable, which gives 0.
                            incomingFighter.throwSpeed = activeFighter.invincible > 0.0F && activeFighter.knockdown || activeFighter.flashPower > 0 || incomingFighter.action == 13
                                    || incomingFighter.effects[0].matrix[5] == 2.0F && incomingFighter.action == 54
                                    || !incomingFighter.knockdown && (incomingFighter.action != 15 || InputHandler.hasRecentInput(incomingFighter, InputHandler.throwEscapeDelay, 68)) ? 0 : throwEscapeFrames;
                            // Register 1 of the thrower's main sprite holds the hold length, three
                            // frames past the escape window.
                            activeFighter.effects[0].matrix[1] = throwEscapeFrames + 3;
                            // Against the listed vulnerable states, the window is stretched. With
                            // throwEscapeFrames 10 and multiplier 4, throwSpeed becomes 40 and
                            // register 1 becomes 45.
                            if ((activeFighter.group < -1 || incomingFighter.action == 54 && !activeSprite.transform.bold || incomingFighter.action == 59 || (incomingFighter.eventFlags & 1) != 0)
                                    && incomingFighter.action != 13 && activeFighter.flashPower == 0) {
                                int multiplier;
                                if (activeFighter.flashPower > 0) {
                                    multiplier = 2;
                                } else {
                                    multiplier = 4;
                                }

                                incomingFighter.throwSpeed = throwEscapeFrames * multiplier;
                                activeFighter.effects[0].matrix[1] = multiplier * throwEscapeFrames + 5;
                            }

                            // An unbreakable throw awards meter at once.
                            if (incomingFighter.throwSpeed == 0.0F) {
                                FightEngine.addMeter(activeFighter, throwInvCount);
                            }

                            // The thrower becomes invincible for throwPowerGain, and the target's
                            // locks are cleared.
                            activeFighter.invincible = throwPowerGain;
                            incomingFighter.lockX = 0;
                            incomingFighter.lockY = 0;
                        }

                        skip = 2;
                    } else if (condition.equals("kont(")) {
                        boolean knockdown = readNumber(0) != 0.0F;
                        ifResult = activeFighter.knockdown == knockdown;
                        skip = 3;
                    } else if (condition.equals("CollBy(")) {
                        String reference = runCommand(0);
                        // CollBy( takes a reference whose first character '0' picks fighter1 and
                        // anything else fighter2, with the effect index parsed from the third
                        // character on. A reference like "1_3" reads fighter2's effect 3.
                        EntityData collider = (reference.charAt(0) == '0' ? fighter1 : fighter2).effects[Integer.parseInt(reference.substring(2))];
                        // Passes only when the collider is active (transform stateB above 0) and
                        // overlaps the active sprite.
                        ifResult = !(collider.transform.stateB <= 0 || !FightEngine.overlapsAny(collider, activeSprite));
                        skip = 2;
                    } else {
                        // The error shows 16 characters from the start of the If, and the command
                        // still counts as failed.
                        GameLoader.showError("UNKNOWN IF STATEMENT:" + scriptText.substring(savedPos, savedPos + 16));
                    }

                    // Steps past the characters that close the condition.
                    scriptPosition += skip;
                    // On failure, the guarded command is skipped up to and past the next space, so
                    // a guarded command cannot contain spaces.
                    if (ifNegated != ifResult) {
                        // skip the guarded command
                        while (scriptText.charAt(scriptPosition) != ' ') {
                            ++scriptPosition;
                        }

                        ++scriptPosition;
                    }
                    break;
                }

                // An 'I' not followed by 'f' resets both draw offsets.
                activeSprite.offsetX = 0.0F;
                activeSprite.offsetY = 0.0F;
                ++scriptPosition;
                break;
            }
            case 'S': {
                // "Sx", "Sy" and "Ss" set the axis scales in 16ths, so Sx32 gives 2.0. A sign
                // after the letter adds instead, and readNumber keeps the sign: Sx-8 subtracts
                // 0.5.
                if (nextChar == 'x') {
                    if (nextNextChar != '+' && nextNextChar != '-') {
                        // The sign test uses the lookahead, while readNumber skips only "Sx" and
                        // reads the sign as part of the number.
                        activeSprite.angleX = readNumber(2) / 16.0F;
                    } else {
                        activeSprite.angleX += readNumber(2) / 16.0F;
                    }
                    break;
                }

                if (nextChar == 'y') {
                    if (nextNextChar != '+' && nextNextChar != '-') {
                        activeSprite.angleY = readNumber(2) / 16.0F;
                    } else {
                        activeSprite.angleY += readNumber(2) / 16.0F;
                    }
                    break;
                }

                if (nextChar == 's') {
                    tempValue = readNumber(2) / 16.0F;
                    if (nextNextChar != '+' && nextNextChar != '-') {
                        activeSprite.angleX = tempValue;
                        activeSprite.angleY = tempValue;
                    } else {
                        activeSprite.angleX += tempValue;
                        activeSprite.angleY += tempValue;
                    }
                    break;
                }

                // "SCX" places x relative to stageRight, mirrored as stageRight + 240 - n when
                // facing negative. "SCY" and any other third letter place y above floorY.
                if (nextChar == 'C') {
                    tempValue = readNumber(3);
                    if (nextNextChar == 'X') {
                        if (activeSprite.scaleCount > 0) {
                            activeSprite.posX = current.stageRight + tempValue;
                        } else {
                            activeSprite.posX = current.stageRight + 240.0F - tempValue;
                        }
                    } else {
                        activeSprite.posY = current.floorY + tempValue;
                    }
                    break;
                }

                // "SR" resets both scales to 1 and the rotation to 0.
                if (nextChar == 'R') {
                    activeSprite.angleX = 1.0F;
                    activeSprite.angleY = 1.0F;
                    activeSprite.angleZ = 0.0F;
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 5).equals("hake")) {
                    // "Shake(n)" stores the shake amount, and a negative n reads it from register
                    // -n.
                    activeSprite.shake = readNumber(6);
                    if (activeSprite.shake < 0.0F) {
                        activeSprite.shake = activeSprite.matrix[(int) -activeSprite.shake];
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 7).equals("cShake")) {
                    // "ScShake" sets the stage-wide shake power.
                    current.shakePower = (int) readNumber(8);
                } else if (scriptText.substring(scriptPosition, scriptPosition + 6).equals("Sprite")) {
                    // "Sprite(n)" spawns numbered script n from the owner's string table. A name
                    // instead spawns at a label or reflects a sprite.
                    int spriteIndex = (int) readNumber(7);
                    if (!isNamedRef) {
                        // Spawn position adds the offset mirrored by facing. Offset 10 at posX 100
                        // facing -1 gives 90.
                        EntityData spawned = spawnSprite(activeFighter, activeSprite.posX + activeSprite.offsetX * activeSprite.globalScale, activeSprite.posY + activeSprite.offsetY, "", spriteIndex, spawnSlot);
                        spawned.spriteName = activeFighter.name + spriteIndex;
                        spawned.groupName = activeSprite.groupName;
                    } else {
                        String name = runCommand(7);
                        // "_reflect" recreates the sprite held in the fighter's attributes from
                        // its start position, with this sprite's facing, then removes the
                        // original.
                        if (name.equals("_reflect")) {
                            EntityData reflected = activeFighter.attributes.owner;
                            EntityData spawned = spawnSprite(activeFighter, reflected.posX, reflected.posY, reflected.label, reflected.levelA, -1);
                            spawned.scaleCount = activeSprite.scaleCount;
                            spawned.globalScale = activeSprite.globalScale;
                            spawned.owner = reflected.owner;
                            spawned.spriteName = reflected.spriteName;
                            spawned.groupName = reflected.groupName;
                            reflected.label = null;
                        } else {
                            // A missing label leaves foundLabel empty and position -1, and the
                            // sprite is spawned with them anyway.
                            int labelPos = resolveLabel(name);
                            EntityData spawned = spawnSprite(activeFighter, activeSprite.posX + activeSprite.offsetX * activeSprite.globalScale, activeSprite.posY + activeSprite.offsetY, foundLabel, labelPos, spawnSlot);
                            spawned.spriteName = name;
                            spawned.groupName = activeSprite.groupName;
                        }
                    }

                    // Each spawn consumes the slot request.
                    spawnSlot = -1;
                    // Spawning from the main sprite in action 8 starts a censor, except for
                    // fighter types 1, 3 and 5. It is 150 against type 3, otherwise 100 in the air
                    // (posY above 10) and 150 on the ground.
                    if (activeFighter.action == 8 && activeFighter.censor == 0.0F && activeFighter.effects[0] == activeSprite && activeFighter.fighterType != 3 && activeFighter.fighterType != 1 && activeFighter.fighterType != 5) {
                        activeFighter.censor = incomingFighter.fighterType == 3 ? 150 : activeSprite.posY > 10.0F ? 100 : 150;
                    }
                } else if (scriptText.substring(scriptPosition, scriptPosition + 6).equals("Script")) {
                    // "Script(name, args...)" starts a separate script entity at the label.
                    String name = runCommand(7);
                    int labelPos = resolveLabel(name);
                    // spawnEntity reports a negative index when it cannot start one, and the
                    // arguments are then read and discarded so parsing stays aligned.
                    scratchInt = spawnEntity(foundLabel, -1);
                    if (scratchInt < 0) {
                        while (scriptText.charAt(scriptPosition) == ',') {
                            readNumber(1);
                        }
                    } else {
                        EntityData script = entities[scratchInt];
                        script.levelB = labelPos;
                        script.owner = activeSprite.owner;
                        script.posX = activeSprite.posX + activeSprite.offsetX * activeSprite.globalScale;
                        // Script entities use an inverted y: posY 10 with offset 6 gives 80.
                        script.posY = 96.0F - (activeSprite.posY + activeSprite.offsetY);
                        script.globalScale = activeSprite.globalScale;
                        script.scaleCount = activeSprite.scaleCount;
                        script.mode = activeFighter != null ? activeFighter.side : -1;
                        script.spriteName = name;
                        script.groupName = name;
                        spawnedSprite = script;
                        scratchInt = 1;
                        // Arguments fill registers 1, 2 and so on of the new entity.
                        while (scriptText.charAt(scriptPosition) == ',') {
                            script.matrix[scratchInt++] = readNumber(1);
                        }
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 13).equals("etPWRecovery")) {
                    activeFighter.pwRecovery = readNumber(14);
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 10).equals("etSnapOut")) {
                    // "SetSnapOut" reads two values. The second is dropped when snapFlag is
                    // negative or the stored hit is bold.
                    activeFighter.snapOut = readNumber(11);
                    activeFighter.snapOutAlt = readNumber(1);
                    if (activeFighter.snapFlag < 0.0F || activeFighter.attributes.bold) {
                        activeFighter.snapOutAlt = 0.0F;
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("etWakeup")) {
                    // "SetWakeup" cancels any snap-out and is forced to 0 after a bold hit.
                    // wakeupType records whether a wakeup time remains.
                    activeFighter.wakeupTime = readNumber(10);
                    activeFighter.snapOut = 0.0F;
                    activeFighter.snapOutAlt = 0.0F;
                    if (activeFighter.attributes != null && activeFighter.attributes.bold) {
                        activeFighter.wakeupTime = 0.0F;
                    }

                    activeFighter.wakeupType = activeFighter.wakeupTime > 0.0F ? 1 : 0;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 13).equals("etDamageFunc")) {
                    // "SetDamageFunc(0)" clears the damage handler, and a name stores its label
                    // position, text and name.
                    String name = runCommand(14);
                    if (name.equals("0")) {
                        activeSprite.transform.ownerIndex = -1;
                        activeSprite.transform.fontName = "";
                        activeSprite.transform.textureName = "";
                    } else {
                        activeSprite.transform.ownerIndex = resolveLabel(name);
                        activeSprite.transform.fontName = foundLabel;
                        activeSprite.transform.textureName = name;
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 14).equals("pecialEventOn")) {
                    scriptPosition += 15;
                    // "SpecialEventOn" and "SpecialEventOff" take one digit naming the bit, so '3'
                    // sets or clears 8.
                    int event = scriptText.charAt(scriptPosition) - 48;
                    FightEngine.setStatusFlag(activeFighter, 1 << event, true);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 15).equals("pecialEventOff")) {
                    scriptPosition += 16;
                    int event = scriptText.charAt(scriptPosition) - 48;
                    FightEngine.setStatusFlag(activeFighter, 1 << event, false);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("etPivot")) {
                    // The pivot's x is mirrored by facing.
                    activeSprite.pivotX = activeSprite.globalScale * readNumber(9);
                    activeSprite.pivotY = readNumber(1);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("etSpeed")) {
                    // speed scales every integration and per-frame step in this class.
                    speed = readNumber(9);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("etFState")) {
                    activeFighter.fightState = (int) readNumber(10);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("")) {
                    activeFighter.throwSpeed = readNumber(9);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 5).equals("tate")) {
                    activeFighter.fightState = (int) readNumber(6);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("etSpBank")) {
                    scratchInt = (int) readNumber(10);
                    // "SetSpBank" swaps the sprite's owner, which changes the parts, frames and
                    // script strings used later.
                    activeSprite.owner = ElementPool.pool[scratchInt];
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 5).equals("")) {
                    // select the sprite that following commands act on
                    scriptPosition += 6;
                    // Selector 'O' picks the running sprite, 'X' the last spawn, '#' plus a digit
                    // the effect named by that register, and characters '0' to '@' the slot at
                    // that offset. Anything else picks the effect whose spriteName follows,
                    // falling back to the running sprite.
                    int selector = scriptText.charAt(scriptPosition);
                    if (selector == 79) {
                        activeSprite = scriptSprite;
                    } else if (selector == 88) {
                        activeSprite = spawnedSprite;
                    } else if (selector == 35) {
                        char registerChar = scriptText.charAt(++scriptPosition);
                        // The digit after '#' selects which register holds the slot, so "#5" uses
                        // register 5.
                        activeSprite = activeFighter.effects[(int) activeSprite.matrix[registerChar - 48]];
                    } else if (selector < 48 || selector > 64) {
                        // Before the search the choice resets to the running sprite, so an
                        // unmatched name selects it.
                        activeSprite = scriptSprite;
                        String name = runCommand(0);
                        EntityData[] effects = activeFighter.effects;
                        int count = effects.length;
                        for (int i = 0; i < count; i++) {
                            EntityData effect = effects[i];
                            if (effect != null && effect.label != null && name.equals(effect.spriteName)) {
                                activeSprite = effect;
                                break;
                            }
                        }
                    } else {
                        // '0' selects slot 0 and '9' slot 9.
                        EntityData[] effects = activeFighter.effects;
                        selector -= 48;
                        activeSprite = effects[selector];
                    }

                    // The runners reload activeSprite from rootSprite before each uppercase
                    // command, so updating rootSprite makes the selection last.
                    rootSprite = activeSprite;
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 6).equals("Switch")) {
                    // "Switch(n)" jumps to one of the space-separated entries that follow, using
                    // register n as the zero-based choice.
                    scriptPosition += 7;
                    // The register is read after the argument, so it counts entries from the space
                    // after it.
                    int remaining = (int) activeSprite.matrix[(int) readNumber(0)];

                    // skip to the chosen space-separated entry
                    do {
                        // Each space passed uses up one entry, and runs of spaces count once. The
                        // loop ends just inside the chosen entry.
                        ++scriptPosition;
                        if (scriptText.charAt(scriptPosition) == ' ') {
                            --remaining;
                            ++scriptPosition;

                            while (scriptText.charAt(scriptPosition) == ' ') {
                                ++scriptPosition;
                            }
                        }
                    } while (remaining >= 0);

                    // Steps back one character because the shared ++ at the end of the S branch
                    // steps forward again.
                    --scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 7).equals("ShowMsg")) {
                    // "ShowMsg" reads a style digit, then quoted text up to the next apostrophe
                    // (ASCII 39), and shows it on the fighter's side.
                    scriptPosition += 9;
                    int style = scriptText.charAt(scriptPosition - 2) - 48;
                    int end = scriptText.indexOf(39, scriptPosition + 1);
                    String message = scriptText.substring(scriptPosition + 1, end);
                    scriptPosition = end + 1;
                    BattleHud.spawnEffect(symbol(message), activeFighter.side == 1, style);
                } else if (scriptText.substring(scriptPosition, scriptPosition + 11).equals("SetBlendFac")) {
                    // "SetBlendFac" is tested before "SetBlend" because the shorter name also
                    // matches its prefix. The same order matters for SetFontColor before SetFont
                    // and SetColor2 before SetColor.
                    scriptPosition += 12;
                    nextNextChar = scriptText.charAt(scriptPosition);
                    // The outline colour is created white on first use. Only its alpha channel is
                    // set here, directly or by adding a signed value.
                    if (activeScript.outlineColor == null) {
                        activeScript.outlineColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
                    }

                    if (nextNextChar != '+' && nextNextChar != '-') {
                        activeScript.outlineColor[3] = readNumber(0);
                    } else {
                        activeScript.outlineColor[3] += readNumber(0);
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 8).equals("SetBlend")) {
                    // "SetBlend(n)" sets the widget's blend flags.
                    scriptPosition += 9;
                    activeScript.flags = (int) readNumber(0);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 9).equals("SetColor2")) {
                    scriptPosition += 10;
                    if (activeScript.outlineColor == null) {
                        activeScript.outlineColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
                    }

                    GameLoader.parseColor(activeScript.outlineColor, runCommand(0));
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("")) {
                    scriptPosition += 10;
                    FighterModes.apply(activeFighter, scriptText.charAt(scriptPosition));
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("")) {
                    scriptPosition += 10;
                    if (scriptText.charAt(scriptPosition) == '0') {
                        if (activeFighter.secret <= 1) {
                            activeFighter.powerUsed = true;
                            activeFighter.power = 0.0F;
                            activeFighter.powerLocked = current.allowHold == 0;
                        }
                    } else {
                        activeFighter.powerUsed = false;
                        activeFighter.powerLocked = false;
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 12).equals("SetFontColor")) {
                    // "SetFontColor" creates the text colour array on first use, then fills it
                    // from the colour name.
                    scriptPosition += 13;
                    if (activeScript.textColor == null) {
                        activeScript.textColor = new float[4];
                    }

                    GameLoader.parseColor(activeScript.textColor, runCommand(0));
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 7).equals("SetFont")) {
                    scriptPosition += 8;
                    activeScript.label2 = runCommand(0);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("etColor")) {
                    scriptPosition += 9;
                    GameLoader.parseColor(activeSprite.colorValues, runCommand(0));
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("etAlpha")) {
                    scriptPosition += 9;
                    nextNextChar = scriptText.charAt(scriptPosition);
                    if (nextNextChar != '+' && nextNextChar != '-') {
                        // Alpha is stored in 10000ths: 0.25 becomes 2500, and "+0.1" adds 1000.
                        activeSprite.alpha = (int) (readNumber(0) * 10000.0F);
                    } else {
                        activeSprite.alpha = (int) (activeSprite.alpha + readNumber(0) * 10000.0F);
                    }

                    // The stored alpha is mirrored into the colour array so drawing code can read
                    // either one.
                    activeSprite.colorValues[3] = activeSprite.alpha / 10000.0F;
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 7).equals("SetFade")) {
                    scriptPosition += 8;
                    // "SetFade(r)" creates a type-8 widget whose colour comes from registers r to
                    // r+3.
                    int register = (int) readNumber(0);
                    Widget fade = Widget.create(8, (float[]) null);
                    fade.colorValues[0] = activeSprite.matrix[register + 0];
                    fade.colorValues[1] = activeSprite.matrix[register + 1];
                    fade.colorValues[2] = activeSprite.matrix[register + 2];
                    fade.colorValues[3] = activeSprite.matrix[register + 3];
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("")) {
                    activeFighter.blockValue = readNumber(10);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 10).equals("etInvHigh")) {
                    activeFighter.invHigh = readNumber(11);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 6).equals("etInv")) {
                    // Setting invincibility during a power flash also puts this fighter's
                    // flashCount one above the opponent's.
                    activeFighter.invincible = readNumber(7);
                    // flashCount is copied only while flashPower is positive.
                    if (activeFighter.flashPower > 0) {
                        activeFighter.flashCount = incomingFighter.flashCount + 1;
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 7).equals("hadows")) {
                    activeSprite.shadows = readNumber(8) != 0.0F;
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("etCensor")) {
                    activeFighter.censor = readNumber(10);
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("etImage")) {
                    // Image numbers are 1-based: 1 reads entry 0, and 0 or anything past 20 clears
                    // the image.
                    int image = (int) readNumber(9);
                    imageIndex = image > 0 && image <= imageTable.length ? imageTable[image - 1] : -1;
                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 11).equals("etBgShader")) {
                    // "SetBgShader" takes a number or a fragment name. A name's index is shifted
                    // left by 8, so index 3 gives 768.
                    scratchInt = (int) readNumber(12);
                    if (isNamedRef) {
                        scratchInt = indexOf(runCommand(12), Platform.fragmentNames, Platform.fragmentNames.length) << 8;
                    }

                    // While the background shader is locked, 0 is replaced by 512, and only the
                    // listed values, or a sprite with energy 5, may change it.
                    if (current.bgShaderLocked && scratchInt == 0) {
                        scratchInt = 512;
                    }

                    // The shader index is written to every fighter sprite.
                    if (!current.bgShaderLocked || scratchInt == 2816 || scratchInt == 512 || scratchInt == 256 || activeSprite.energy == 5) {
                        for (int i = 0; i < FightEngine.fighterSprites.length; ++i) {
                            FightEngine.fighterSprites[i].index = scratchInt;
                        }
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 10).equals("")) {
                    float[] color = FightEngine.fighterSprites[0].color;
                    scriptPosition += 11;
                    GameLoader.parseColor(color, runCommand(0));
                    color[3] = activeSprite.matrix[5];

                    for (int i = 1; i < FightEngine.fighterSprites.length; ++i) {
                        copy4(FightEngine.fighterSprites[i].color, color);
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("etShader")) {
                    // "SetShader" takes a number or a fragment name, and a name starting with '_'
                    // becomes the fighter's persistent shader.
                    scratchInt = (int) readNumber(10);
                    // a leading '_' makes the shader the fighter's default
                    boolean persistent = true;
                    // Names are converted to index<<8 like background shaders, and numeric shaders
                    // are never persistent.
                    if (isNamedRef) {
                        String name = runCommand(10);
                        if (name.charAt(0) == '_') {
                            name = name.substring(1);
                        } else {
                            persistent = false;
                        }

                        scratchInt = indexOf(name, Platform.fragmentNames, Platform.fragmentNames.length) << 8;
                    } else {
                        persistent = false;
                    }

                    // Without a fighter, a persistent shader sets globalShader. A non-persistent
                    // one sets both fighters' current shader, or restores their persistent one
                    // when the value is not positive.
                    if (activeFighter == null) {
                        if (!persistent) {
                            for (int i = 0; i < 2; ++i) {
                                fighters[i].animFrame = scratchInt <= 0 ? fighters[i].animState : scratchInt;
                            }
                        } else {
                            globalShader = scratchInt;
                        }
                    } else {
                        // A value of 0 or less also resets every effect's colour to the default.
                        if (scratchInt <= 0) {
                            for (int i = 0; i < activeFighter.effects.length; ++i) {
                                copy4(activeFighter.effects[i].colorValues, Platform.defaultColor);
                            }
                        }

                        // The persistent shader is stored so that a later SetShader of 0 can
                        // restore it through animFrame.
                        if (persistent) {
                            activeFighter.animState = scratchInt > 0 ? scratchInt : 0;
                        }

                        activeFighter.animFrame = scratchInt <= 0 ? activeFighter.animState : scratchInt;
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("etTrails")) {
                    // "SetTrails" is read even when ignored, so parsing stays aligned.
                    String trail = runCommand(10);
                    ++scriptPosition;
                    // A running trail cannot be replaced.
                    if (activeFighter.trailActive != 0) {
                        break;
                    }

                    activeFighter.trailCount = 0;
                    activeFighter.trailIndex = 0;
                    activeFighter.trailActive = 0;
                    activeFighter.trailOwner = activeSprite.slotIndex;
                    // "0" turns trails off. An 8-character value is a colour with length 8, and
                    // other values are a numeric length with a white tint.
                    if (trail.equals("0")) {
                        activeFighter.trailLength = 0;
                    } else if (trail.length() != 8) {
                        activeFighter.trailLength = Integer.parseInt(trail);
                        activeFighter.tint[0] = 1.0F;
                        activeFighter.tint[1] = 1.0F;
                        activeFighter.tint[2] = 1.0F;
                        activeFighter.tint[3] = 1.0F;
                    } else {
                        activeFighter.trailLength = 8;
                        GameLoader.parseColor(activeFighter.tint, trail);
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 7).equals("etMenu")) {
                    scratchInt = (int) readNumber(8);
                    FightMenu.changeScreen(scratchInt);
                } else if (nextChar == 'C' && nextNextChar == 'X') {
                    if (activeSprite.scaleCount > 0) {
                        activeSprite.posX = current.stageLeft + readNumber(3);
                    } else {
                        activeSprite.posX = current.stageLeft + 240.0F - readNumber(3);
                    }
                } else if (nextChar == 'C' && nextNextChar == 'Y') {
                    activeSprite.posY = current.originY + readNumber(3);
                } else {
                    runCommand(0);
                }

                // Every S form that reaches here consumes one more character, normally the closing
                // one.
                ++scriptPosition;
                break;
            }
            case 'T': {
                // register command: Tn=value, Tn+value, Tn-value, Tn*value, Tn/value
                tempValue = nextChar - 48;
                // Steps past 'T' and the register character. The register index is that character
                // minus '0', so '3' gives 3.
                scriptPosition += 2;
                // "Tn=" assigns. The position moves onto the value so readNumber(0) reads it
                // without a skip.
                if (nextNextChar == '=') {
                    ++scriptPosition;
                    nextChar = scriptText.charAt(scriptPosition);
                    // A quoted value stores text instead of a number. The register value 35 sets
                    // groupName, and any other register sets that widget text line.
                    if (nextChar == '\'') {
                        int end = scriptText.indexOf(39, scriptPosition + 1);
                        String text = scriptText.substring(scriptPosition + 1, end);
                        // The register index is held in tempValue, so the comparison is against
                        // the character offset from '0'.
                        if (tempValue == 35.0F) {
                            activeSprite.groupName = text;
                        } else {
                            activeScript.lines[(int) tempValue] = text;
                        }

                        end++;
                        scriptPosition = end;
                        break;
                    }

                    // Records the register before tempValue is reused for the value.
                    int register = (int) tempValue;
                    tempValue = readNumber(0);
                    activeSprite.matrix[register] = tempValue;
                } else if (nextNextChar == '+') {
                    // "Tn+v", "Tn-v", "Tn*v" and "Tn/v" update in place, so "T3+2" adds 2 to
                    // register 3. Any other operator only steps past the two characters.
                    activeSprite.matrix[(int) tempValue] += readNumber(1);
                } else if (nextNextChar == '-') {
                    activeSprite.matrix[(int) tempValue] -= readNumber(1);
                } else if (nextNextChar == '*') {
                    activeSprite.matrix[(int) tempValue] *= readNumber(1);
                } else if (nextNextChar == '/') {
                    activeSprite.matrix[(int) tempValue] /= readNumber(1);
                }
                break;
            }
            case 'U': {
                // "U" sets the number of body rectangles, then reads four corner values per
                // rectangle into limbs.
                activeSprite.bodyCount = (int) readNumber(1);

                // Reads exactly bodyCount rectangles, so the count must not exceed the limbs
                // array.
                for (int i = 0; i < activeSprite.bodyCount; ++i) {
                    BodyPart rect = activeSprite.limbs[i];
                    rect.first = (int) readNumber(2);
                    rect.second = (int) readNumber(1);
                    rect.third = (int) readNumber(1);
                    rect.fourth = (int) readNumber(1);
                }

                ++scriptPosition;
                break;
            }
            case 'W': {
                // Without a fighter, "W" and "w" set a wait timer on every live effect of
                // fighters[0] or fighters[1] and cancel any pending timer.
                if (activeFighter == null) {
                    int wait = (int) readNumber(1);
                    // The original letter, not the uppercased command, picks the fighter.
                    GameUnit fighter = currentChar == 'W' ? fighters[0] : fighters[1];

                    for (int i = 0; i < 10; ++i) {
                        EntityData effect = fighter.effects[i];
                        if (effect.label != null) {
                            effect.zeroTimer = wait;
                            effect.pendingZeroTimer = 0.0F;
                        }
                    }
                } else {
                    // With a fighter, the value goes to syncHitState for its main sprite.
                    FightEngine.syncHitState(activeFighter, activeFighter.effects[0], (int) readNumber(1), true);
                }
                break;
            }
            case 'A':
                // "An" advances the sprite forward by n per unit of speed, with the same walking
                // boost as "XVn".
                tempValue = readNumber(1);
                if (activeFighter != null && (activeFighter.secret > 0 || activeFighter.attackMode == 1) && activeSprite == activeFighter.effects[0] && (activeFighter.action == 1 || activeFighter.action == 69)) {
                    tempValue *= 1.4F + activeFighter.secret * 0.2F;
                }

                // Forward means along the integer facing.
                activeSprite.posX += tempValue * activeSprite.scaleCount * speed;
                break;
            case 'B':
                // "Blockmode(n)" sets the lock mode. Mode 0 clears the locks and, when the stored
                // hit is in stateA 2, releases it on both sides.
                if (scriptText.substring(scriptPosition + 1, scriptPosition + 9).equals("lockmode")) {
                    scratchInt = (int) readNumber(10);
                    activeFighter.lockMode = scratchInt;
                    // Only mode 0 clears anything.
                    if (scratchInt == 0) {
                        activeFighter.lockX = 0;
                        activeFighter.lockY = 0;
                        if (activeFighter.attributes.stateA == 2) {
                            activeFighter.attributes.owner.transform.stateA = 0;
                            activeFighter.attributes.owner.transform.stateB = 0;
                            activeFighter.attributes.stateA = 0;
                        }
                    }
                } else {
                    runCommand(0);
                }
                break;
            case 'C': {
                // "Cancel(n)" sets the cancel window in frames.
                if (scriptText.substring(scriptPosition + 1, scriptPosition + 6).equals("ancel")) {
                    activeFighter.cancelFrames = (int) readNumber(7);
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 4).equals("")) {
                    activeSprite.kind = (int) readNumber(5);
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 6).equals("amera")) {
                    // "Camera(n)": a non-integer nonzero value switches to mode 3 with that
                    // offset.
                    tempValue = readNumber(7);
                    int mode = (int) tempValue;
                    // An integer value applies only while the camera is not in mode 3, or when it
                    // resets to 0.
                    if (!isIntegerLiteral && tempValue != 0.0F) {
                        current.cameraMode = 3;
                        current.cameraOffset = tempValue;
                    } else if (current.cameraMode < 3 || mode == 0) {
                        // Records which side asked for the camera mode.
                        current.cameraSide = activeFighter != null ? activeFighter.side : 0;
                        // Modes 1 and 2 are swapped for side 1, so mode 1 from side 1 becomes 2.
                        if (mode > 0 && mode < 3 && current.cameraSide == 1) {
                            current.cameraMode = 3 - mode;
                        } else {
                            current.cameraMode = mode;
                        }
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("")) {
                    String name = runCommand(9);
                    if (name.equals("0")) {
                        activeSprite.scoreA = -1;
                        activeSprite.tagName = "";
                    } else {
                        activeSprite.scoreA = resolveLabel(name);
                        activeSprite.tagName = foundLabel;
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 8).equals("")) {
                    activeFighter.cancelable = readNumber(9) > 0.0F;
                    if (!activeFighter.cancelable && activeFighter.stun < 0.0F) {
                        activeFighter.stun = 0.0F;
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 4).equals("")) {
                    // pick a point inside one of the part's frames into registers 0-2
                    int requested = (int) readNumber(5);
                    Viewport part = activeSprite.owner.parts[activeSprite.partIndex];
                    int count;
                    short[] frameIds;
                    // Parts with boundTop 0 list their frames by boundLeft in shortB, and others
                    // by boundTop in shortA.
                    if (part.boundTop == 0) {
                        count = part.boundLeft;
                        frameIds = part.shortB;
                    } else {
                        count = part.boundTop;
                        frameIds = part.shortA;
                    }

                    int chosen;
                    // randomSeeded(0, count - 1) picks among the frames when there is more than
                    // one, and a single frame gives 0.
                    if (requested < 0) {
                        if (count > 1) {
                            count--;
                            chosen = GameLoader.randomSeeded(0, count);
                        } else {
                            chosen = 0;
                        }
                    } else {
                        // With no frames, chosen becomes -1 and the registers are left alone.
                        count--;
                        chosen = Math.min(requested, count);
                    }

                    // Register 0 gets the frame number, and registers 1 and 2 a random point in
                    // its box shifted by the part's scale values. The y value is negated.
                    if (chosen >= 0 && frameIds != null) {
                        Rect16 box = activeSprite.owner.frames[frameIds[chosen]];
                        scriptSprite.matrix[0] = chosen;
                        // The x range runs from the box's left to left + right, so box.right acts
                        // as a width.
                        scriptSprite.matrix[1] = GameLoader.randomSeeded(box.left, box.left + box.right) + part.scaleX;
                        scriptSprite.matrix[2] = -GameLoader.randomSeeded(box.top, box.bottom + box.top) + part.scaleY;
                    }

                    ++scriptPosition;
                } else if (scriptText.substring(scriptPosition, scriptPosition + 4).equals("Call")) {
                    // "Call(label, args...)" passes numbers into registers 1, 2 and so on,
                    // skipping name arguments, then switches text to the label.
                    int target = resolveLabel(runCommand(5));
                    // A bare "Call(label)" with nothing before ')' reads no arguments.
                    if (scriptText.charAt(scriptPosition + 1) != ')') {
                        int register = 1;
                        while (scriptText.charAt(scriptPosition) != ')') {
                            tempValue = readNumber(1);
                            // A name argument is skipped one character at a time until the loop
                            // reaches ')'.
                            if (!isNamedRef) {
                                activeSprite.matrix[register] = tempValue;
                                register++;
                            } else {
                                ++scriptPosition;
                            }
                        }
                    }

                    // Saves the text and the position after the closing characters for the
                    // matching "Return". Only one return point is kept.
                    scriptSprite.scriptStopText = scriptText;
                    scriptSprite.scriptReturn = scriptPosition + 2;
                    scriptSprite.label = foundLabel;
                    scriptText = foundLabel;
                    scriptPosition = target;
                } else {
                    runCommand(0);
                }
                break;
            }
            case 'D': {
                // "D" and "d" change the fighter's action by number or by name from actionNames.
                int action = (int) readNumber(1);
                String name = "";
                // A name that is not in actionNames gives -1.
                if (isNamedRef) {
                    name = runCommand(1);
                    action = indexOf(name, actionNames, actionNames.length);
                }

                // Action -1 enters state 64 and runs the fighter's message script at the named
                // label, with the name kept as title.
                if (action == -1) {
                    // Lowercase changes respect action 8 and fightState 3 or above, while
                    // uppercase 'D' always applies.
                    if (activeFighter.action != 8 && activeFighter.fightState < 3 || currentChar == 'D') {
                        FightEngine.changeState(activeFighter, 64, true);
                        activeFighter.messageOffset = resolveLabel(name);
                        activeFighter.message = foundLabel;
                        activeFighter.title = name;
                    }
                } else if (activeFighter.action != 8 && activeFighter.action != 10 && activeFighter.action != 65 && activeFighter.fightState < 3 || currentChar == 'D') {
                    // Entering action 2 clears register 5 first.
                    if (action == 2) {
                        activeSprite.matrix[5] = 0.0F;
                    }

                    FightEngine.changeState(activeFighter, action, true);
                }

                // An uppercase 'D' from the main sprite's own script stops it and reloads the
                // position from levelB, so the runner saves levelB unchanged.
                if (currentChar == 'D' && scriptSprite == activeFighter.effects[0]) {
                    scriptPosition = scriptSprite.levelB;
                    scriptStopped = true;
                }
                break;
            }
            case 'E': {
                // "else" runs its command only when the last If failed. It skips the next command
                // when ifResult matched the expectation.
                if (scriptText.substring(scriptPosition, scriptPosition + 4).equals("else")) {
                    scriptPosition += 5;
                    // Uses the values left by the most recent If in any script.
                    if (ifNegated == ifResult) {
                        while (scriptText.charAt(scriptPosition) != ' ') {
                            ++scriptPosition;
                        }

                        ++scriptPosition;
                    }
                } else if (nextChar == 'n') {
                    // "Enn" deals damage with the read value negated, so "En-5" deals 5. Positive
                    // damage is split among the opponent's hits when it has more than one.
                    tempValue = -readNumber(2);
                    if (incomingFighter.hitCount > 1 && tempValue > 0.0F) {
                        tempValue *= 1.0F / incomingFighter.hitCount;
                    }

                    // applyDamage runs for any value. Only positive damage records the counterpart
                    // in the fighter's attributes.
                    FightEngine.applyDamage(incomingFighter, activeFighter, otherSprite, tempValue, 0);
                    if (tempValue > 0.0F) {
                        activeFighter.attributes.copyFrom(otherSprite);
                    }
                } else if (nextChar == 'p') {
                    // "Epp0" and "Epp1" spend the two impulse costs, and "Epp2" spends all power.
                    if (nextNextChar == 'p') {
                        int cost = (int) readNumber(3);
                        if (cost == 0) {
                            FightEngine.addMeter(activeFighter, -activeFighter.impulseX);
                        } else if (cost == 1) {
                            FightEngine.addMeter(activeFighter, -activeFighter.impulseY);
                        } else if (cost == 2) {
                            FightEngine.addMeter(activeFighter, -activeFighter.power);
                            activeFighter.power = 0.0F;
                        }
                    } else if (nextNextChar == 's') {
                        tempValue = readNumber(3);
                        // "Eps" adds a velocity boost only with one of the listed event bits and
                        // neither 0x800 nor 4.
                        if ((activeFighter.eventFlags & 0x1dc05) != 0 && (activeFighter.eventFlags & 0x804) == 0) {
                            activeFighter.velocityBoost += tempValue;
                        }
                    } else {
                        // "Epn" adds meter directly, and a negative n removes it.
                        tempValue = readNumber(2);
                        FightEngine.addMeter(activeFighter, tempValue);
                    }
                }
                break;
            }
            case 'F': {
                // "FadeSc(duration, span, colour, start, end)" drives the shared fade widget 5.
                // Its rate is span per frame, and the register 3 count is duration*(end -
                // start)/span.
                if (scriptText.substring(scriptPosition, scriptPosition + 6).equals("FadeSc")) {
                    Widget.create(5, (float[]) null);
                    Widget fade = Widget.widgets[5];
                    float duration = readNumber(7);
                    float span = readNumber(1);
                    GameLoader.parseColor(fade.colorValues, runCommand(1));
                    fade.matrix[1] = readNumber(1);
                    // With duration 30, span 1, start 0 and end 1, the rate is about 0.033 and the
                    // count is 30.
                    fade.matrix[2] = span / duration;
                    fade.matrix[3] = duration * (readNumber(1) - fade.matrix[1]) / span;
                    // A fade towards a lower value keeps a positive count and turns the rate
                    // negative.
                    if (fade.matrix[3] < 0.0F) {
                        fade.matrix[3] = -fade.matrix[3];
                        fade.matrix[2] = -Math.abs(fade.matrix[2]);
                    }

                    // The widget's script is chosen by the direction of the fade.
                    Widget.setText(5, fade.matrix[2] > 0.0F ? "SetAlpha(#1) (T1+#2 SetAlpha(#1) Q)-3 :L1 Q >>L1 ..."
                            : "SetAlpha(#1) (T1+#2 SetAlpha(#1) Q)-3 ...");
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 6).equals("lash(")) {
                    // "Flash(rate, time, colour, first, range)" starts a flash, and a rate of 0 or
                    // less turns any flash off.
                    float rate = readNumber(6);
                    if (rate <= 0.0F) {
                        activeFighter.drawMode = 0;
                    } else {
                        // The rate is stored times 100.
                        activeFighter.flashRate = rate * 100.0F;
                        activeFighter.flashTime = readNumber(1);
                        GameLoader.parseColor(activeFighter.colorScale, runCommand(1));
                        // Layers are given in 16ths: first 32 with range 16 selects layers 2 to 3.
                        activeFighter.flashStart = (int) readNumber(1) / 16;
                        activeFighter.flashEnd = activeFighter.flashStart + (int) readNumber(1) / 16;
                        activeFighter.drawMode = 2;
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 5).equals("")) {
                    float duration = readNumber(5);
                    if (duration <= 0.0F) {
                        activeFighter.drawMode = 0;
                    } else {
                        float span = readNumber(1);
                        GameLoader.parseColor(activeFighter.colorScale, runCommand(1));
                        activeFighter.fadeStart = readNumber(1);
                        activeFighter.fadeEnd = readNumber(1);
                        // The fade rate is span per frame, negated when fading from a higher start
                        // to a lower end.
                        activeFighter.flashRate = span / duration;
                        activeFighter.drawMode = 1;
                        activeFighter.colorScale[3] = activeFighter.fadeStart;
                        // A start of 1 and an end of 0 therefore give a negative rate.
                        if (activeFighter.fadeStart > activeFighter.fadeEnd) {
                            activeFighter.flashRate = -activeFighter.flashRate;
                        }

                        activeFighter.flashStart = (int) readNumber(1) / 16;
                        activeFighter.flashEnd = activeFighter.flashStart + (int) readNumber(1) / 16;
                    }
                } else if (scriptText.substring(scriptPosition, scriptPosition + 8).equals("FlashPow")) {
                    // "FlashPow(n)" starts a power flash. Energy below 3 is blue with a 15-frame
                    // timer, below 5 red, and otherwise an ultimate, which uses a 20-frame timer
                    // like red.
                    activeFighter.flashPower = (int) readNumber(9);
                    if (activeFighter.flashPower > 0) {
                        scriptSprite.energy = activeFighter.flashPower;
                        // The tier comes from the energy just stored.
                        if (scriptSprite.energy < 3) {
                            tempValue = 0.0F;
                            activeFighter.flashTimer = 15;
                        } else if (scriptSprite.energy < 5) {
                            tempValue = 1.0F;
                            activeFighter.flashTimer = 20;
                        } else {
                            tempValue = 2.0F;
                            activeFighter.flashTimer = 20;
                        }

                        if (tempValue == 0.0F) {
                            BattleHud.spawnEffect(symbol("BLUE Power"), activeFighter.side == 1, 1);
                            FightEngine.showAura(activeFighter, 0);
                        } else if (tempValue == 1.0F) {
                            BattleHud.spawnEffect(symbol("RED Power"), activeFighter.side == 1, 2);
                            FightEngine.showAura(activeFighter, 1);
                        } else {
                            int level;
                            if (current.powerOverride == 0) {
                                // The ultimate level is 3*power/maxPower + 1, truncated. Power 50
                                // of 100 gives 2, and full power gives 4.
                                level = (int) (3.0F * activeFighter.power / activeFighter.maxPower) + 1;
                            } else {
                                level = current.powerOverride;
                            }

                            if (activeFighter.powerUsed) {
                                level = 0;
                            }

                            // Against attack mode 2, the level drops by two but not below 0.
                            if (incomingFighter.attackMode == 2) {
                                level -= 2;
                                level = Math.max(0, level);
                            }

                            // Register 5 stores the inverted level, so level 4 gives 1.
                            activeSprite.matrix[5] = 5 - level;
                            // Level 4 is announced without a number.
                            if (level == 4) {
                                BattleHud.spawnEffect(symbol("ULTIMATE"), activeFighter.side == 1, 3);
                            } else {
                                BattleHud.spawnEffect(symbol("" + level + " ULTIMATE"), activeFighter.side == 1, 3);
                            }

                            FightEngine.showAura(activeFighter, 2);
                            // Secret levels above 1 keep their power after an ultimate.
                            if (activeFighter.secret <= 1) {
                                activeFighter.powerUsed = true;
                                activeFighter.powerLocked = current.allowHold == 0;
                            }
                        }

                        GameLoader.playSound(14);
                    }
                } else if (scriptText.substring(scriptPosition + 1, scriptPosition + 3).equals("")) {
                    int rule = (int) readNumber(3);
                    // A negative rule names the effect directly, and others look it up in
                    // ruleCounts.
                    int effect = rule < 0 ? -rule : ruleCounts[rule];
                    // The projectile's y is inverted from the sprite: posY 10 with offset 0 gives
                    // 182.
                    spawnProjectile(activeSprite.posX + activeSprite.offsetX * activeSprite.globalScale, 192.0F - activeSprite.posY - activeSprite.offsetY, effect, (int) activeSprite.globalScale);
                    ++scriptPosition;
                } else {
                    // "Fn" sets user flag bit n, so F3 sets 8, and "Fn!" clears it.
                    int mask = 1 << (int) readNumber(1);
                    if (!isNamedRef) {
                        // A non-numeric operand changes no flags.
                        if (scriptText.charAt(scriptPosition) == '!') {
                            activeSprite.userFlags = ~mask & activeSprite.userFlags;
                            ++scriptPosition;
                        } else {
                            activeSprite.userFlags = mask | activeSprite.userFlags;
                        }
                    }
                }

                // Every F form consumes one more character here.
                ++scriptPosition;
                break;
            }
            case 'K':
                // "Kn" sets the knockdown flag, and only a positive value applies the knockdown to
                // the opponent.
                activeFighter.knockdown = readNumber(1) > 0.0F;
                if (activeFighter.knockdown) {
                    FightEngine.applyKnockdown(activeFighter, incomingFighter);
                }
                break;
            case 'H': {
                // Two-letter H commands set single hit properties on the transform. A bare "H" or
                // "H+" sets the hit scale and derives the rest.
                if (nextChar == 'S') {
                    activeSprite.transform.ratioB = readNumber(2);
                } else if (nextChar == 'P') {
                    activeSprite.transform.stateD = (int) readNumber(2);
                } else if (nextChar == 'M') {
                    activeSprite.transform.ratioC = (int) readNumber(2);
                } else if (nextChar == 'R') {
                    // "HR" and "Hr" take no operand and set the fighter's group to -2 or -1.
                    activeFighter.group = -2;
                    scriptPosition += 2;
                } else if (nextChar == 'r') {
                    activeFighter.group = -1;
                    scriptPosition += 2;
                } else if (nextChar == 'T') {
                    activeSprite.transform.stateA = (int) readNumber(2);
                } else if (nextChar == 'B') {
                    // "HB" and "HG" store the inverse of the operand, so 0 sets the flag.
                    activeSprite.transform.italic = readNumber(2) == 0.0F;
                } else if (nextChar == 'W') {
                    GameUnit fighter = activeFighter;
                    float previous = fighter.pivotX;
                    // "HW" adds to the fighter's pivotX rather than replacing it.
                    fighter.pivotX = readNumber(2) + previous;
                } else if (nextChar == 'G') {
                    activeSprite.transform.underline = readNumber(2) == 0.0F;
                } else if (nextChar == 'O') {
                    // "HO" sets stateC to n + 1, capped at 5.
                    activeSprite.transform.stateC = Math.min(5, (int) readNumber(2) + 1);
                } else {
                    // Bare H resets both ratios, copies the special mask and clears both style
                    // flags.
                    if (nextChar == '+') {
                        activeSprite.transform.scale += readNumber(1);
                    } else {
                        activeSprite.transform.scale = readNumber(1);
                    }

                    // Both ratios follow the new scale.
                    activeSprite.transform.ratioB = activeSprite.transform.scale;
                    activeSprite.transform.ratioC = activeSprite.transform.scale;
                    activeSprite.transform.stateE = activeFighter.specialMask;
                    activeSprite.transform.underline = false;
                    activeSprite.transform.italic = false;
                    // A zero scale on the running sprite also clears its hit state.
                    if (activeSprite.transform.scale == 0.0F && activeSprite == scriptSprite) {
                        activeSprite.transform.stateA = 0;
                        activeSprite.transform.stateB = 0;
                    }
                }
                break;
            }
            case '#': {
                // "##n" applies action n to the own fighter and "#^n" to the opponent, each with
                // spin reset.
                if (nextChar == '#') {
                    activeFighter.spin = 0.0F;
                    activeFighter.applyAction((int) readNumber(2), 1);
                    break;
                }

                if (nextChar == '^') {
                    incomingFighter.spin = 0.0F;
                    incomingFighter.applyAction((int) readNumber(2), 1);
                    break;
                }

                // "#n" plays sound n, and some sounds add visual effects.
                int sound = (int) readNumber(1);
                GameLoader.playSound(sound);
                // Sound 19 also spawns effect 9 near the sprite.
                if (sound == 19) {
                    spawnProjectile(activeSprite.posX + GameLoader.randomSeeded(-1, 1) * 4, 182.0F, 9, activeSprite.scaleCount);
                    break;
                }

                // Sounds 0 to 3 apply action 3 with a random strength from 1 to 3. The target is
                // the own fighter when its special mask is negative, otherwise the opponent.
                if (sound != 3 && sound != 0 && sound != 1 && sound != 2) {
                    break;
                }

                (activeFighter.specialMask < 0 ? activeFighter : incomingFighter).applyAction(3, GameLoader.randomSeeded(1, 3));
                break;
            }
            case '%': {
                // "%name=v" assigns a variable, and "%name+v" adds to it.
                String name = runCommand(1);
                nextChar = scriptText.charAt(scriptPosition);
                // The operator is re-read from the text because runCommand has moved past the
                // name.
                if (nextChar == '+') {
                    tempValue = readVariable(name) + readNumber(1);
                } else {
                    tempValue = readNumber(1);
                }

                // writeVariable ignores names that are only readable.
                writeVariable(name, tempValue);
                break;
            }
            case ')': {
                // loop end: repeat the loop body the given number of times
                int depth = scriptSprite.flagBits - 1;
                // A 'Q' just before ')' in a fighter script marks a per-frame loop, which counts
                // down by speed instead of 1.
                boolean perFrame = scriptText.charAt(scriptPosition - 1) == 'Q' && activeScript == null;
                tempValue = readNumber(1);
                // A loop end needs an open '(' and a numeric count, and otherwise reports an error
                // and skips one character.
                if (depth >= 0 && !isNamedRef) {
                    // A negative slot means the loop is entered fresh. The count is loaded from
                    // the literal, or from register -n when n is negative. Slots must hold a
                    // negative value before first use.
                    if (scriptSprite.floatArray[depth] < 0.0F) {
                        if (tempValue < 0.0F) {
                            tempValue = scriptSprite.matrix[(int) -tempValue];
                        }

                        scriptSprite.floatArray[depth] = tempValue;
                    }

                    // With count 3, the passes leave 2 and 1 and jump back, then 0 ends the loop,
                    // so the body runs three times.
                    scriptSprite.floatArray[depth] -= perFrame ? speed : 1.0F;
                    // Exiting restores the -1 marker and pops the level.
                    if (scriptSprite.floatArray[depth] <= 0.0F) {
                        scriptSprite.floatArray[depth] = -1.0F;
                        scriptSprite.flagBits = depth;
                        break;
                    }

                    // Jumps back to just after the matching '('.
                    scriptPosition = scriptSprite.intArray[depth];
                    break;
                }

                // Reached with no open loop or a name as the count.
                reportError(currentChar);
                ++scriptPosition;
                break;
            }
            case '.': {
                // In a widget, ".." sets state -1 and '.' sets state 0, and ".," also discards the
                // widget's script. Each form stops the run.
                if (activeScript != null) {
                    activeScript.state = nextChar == '.' ? -1 : 0;
                    ++scriptPosition;
                    if (nextNextChar == ',') {
                        activeScript.label = null;
                    }

                    scriptStopped = true;
                    break;
                }

                // ".,n" requests slot n for the next Sprite spawn.
                if (nextChar == ',') {
                    spawnSlot = (int) readNumber(2);
                    break;
                }

                // ".!group" removes only the first script entity in that group.
                if (nextChar == '!') {
                    String group = runCommand(2);
                    for (int i = 0; i < entities.length; i++) {
                        EntityData script = entities[i];
                        if (script != null && script.groupName != null && script.groupName.equals(group)) {
                            script.label = null;
                            break;
                        }
                    }
                    break;
                }

                // "..." removes effects 1 to 9, leaving the main sprite.
                if (nextChar == '.') {
                    if (nextNextChar == '.') {
                        // Slot 0 is never cleared by this loop.
                        for (int i = 1; i < 10; i++) {
                            activeFighter.effects[i].label = null;
                        }

                        scriptPosition += 3;
                        break;
                    }

                    // "..n" removes slot n and stops the run if that is the running script.
                    int slot = (int) readNumber(2);
                    activeFighter.effects[slot].label = null;
                    if (activeFighter.effects[slot] == scriptSprite) {
                        scriptStopped = true;
                    }
                    break;
                }

                // A bare '.' removes the active sprite and stops the run when it is the running
                // one.
                activeSprite.label = null;
                ++scriptPosition;
                if (scriptSprite == activeSprite) {
                    scriptStopped = true;
                }

                // Without a fighter, removing the focused slot also clears the focus.
                if (activeFighter == null && activeSprite.slotIndex == current.focusSlot) {
                    current.focusSlot = -1;
                }
                break;
            }
            case ':':
                // label: skip to the next space
                while (command != ' ') {
                    // Steps to the next space, and the space is left for the runner to skip.
                    ++scriptPosition;
                    command = scriptText.charAt(scriptPosition);
                }
                break;
            case '>': {
                // '>' alone is skipped, and ">~~" switches to the fighter's message script at its
                // stored offset.
                if (nextChar != '>' && nextChar != '!') {
                    // The message and offset are set by a 'D' command with an unknown action name.
                    if (nextChar == '~' && nextNextChar == '~') {
                        scriptSprite.label = activeFighter.message;
                        scriptText = activeFighter.message;
                        scriptPosition = activeFighter.messageOffset;
                        break;
                    }

                    ++scriptPosition;
                    break;
                }

                // ">>>name" jumps to a global label through resolveLabel and may switch to another
                // script string.
                if (nextNextChar == '>') {
                    scriptPosition = resolveLabel(runCommand(3));
                    scriptSprite.label = foundLabel;
                    scriptText = foundLabel;
                    break;
                }

                // ">>name" and ">!name" jump to ":name " within the current text. A '!' in either
                // lookahead position pops one loop level, and ">!!name" pops two.
                String label = runCommand(nextNextChar == '!' ? 3 : 2);
                // The search is for ":name ", so it also finds the tail of a global "::name "
                // label in the same text.
                int labelStart = scriptText.indexOf(":" + label + " ");
                scriptPosition = label.length() + labelStart + 1;
                // Popping marks the level fresh, so breaking out of a loop does not leave a stale
                // count.
                if (nextChar == '!') {
                    scriptSprite.floatArray[--scriptSprite.flagBits] = -1.0F;
                }

                if (nextNextChar == '!') {
                    scriptSprite.floatArray[--scriptSprite.flagBits] = -1.0F;
                }
                break;
            }
        }

    }


    // Runs a sprite's script until it stops, yields with 'Q' or exceeds the command budget.
    static final void runScript(EntityData sprite) {
        // Runs a fighter-side sprite's script from levelB until a 'Q' yields, a command stops it,
        // or 1000 commands have run. Blanks and '_' do not count towards that limit. Uppercase
        // commands act on rootSprite for fighter1, and lowercase ones on fighter2's main sprite,
        // with each side the other's counterpart. The position is written back to levelB, and it
        // is reset to 0 after an out-of-range position or an exhausted budget.
        activeScript = null;
        rootSprite = sprite;
        scriptSprite = sprite;
        otherSprite = fighter2 == null ? sprite : fighter2.effects[0];
        activeSprite = scriptSprite;
        scriptSprite.globalScale = scriptSprite.scaleCount;
        otherSprite.globalScale = otherSprite.scaleCount;
        scriptPosition = scriptSprite.levelB;
        scriptText = scriptSprite.label;
        scriptStopped = false;
        // Command budget for one call. Only executed commands count against it.
        int budget = 1000;
        while (!scriptStopped && budget > 0) {
            // An out-of-range position reports the script and restarts it from 0 on the next run.
            if (scriptPosition < 0 || scriptPosition >= scriptText.length()) {
                GameLoader.showError("ptr overflow in: " + (activeFighter == null ? "null" : activeFighter.name) + "" + scriptPosition
                        + "\r\n" + scriptText);
                scriptPosition = 0;
                break;
            }

            currentChar = scriptText.charAt(scriptPosition);
            // Separators cost nothing.
            if (currentChar == ' ' || currentChar == '_') {
                ++scriptPosition;
                continue;
            }

            // Every non-'Q' character is a command start, so the lookahead is loaded from the next
            // two characters.
            if (currentChar != 'Q') {
                nextChar = scriptText.charAt(scriptPosition + 1);
                nextNextChar = scriptText.charAt(scriptPosition + 2);
                // A lowercase command swaps the fighters, and the sprite roles follow.
                if (currentChar >= 'a' && currentChar <= 'z') {
                    activeFighter = fighter2;
                    incomingFighter = fighter1;
                    activeSprite = fighter2 == null ? rootSprite : fighter2.effects[0];
                    otherSprite = rootSprite;
                } else {
                    activeFighter = fighter1;
                    incomingFighter = fighter2;
                    activeSprite = rootSprite;
                    otherSprite = fighter2 == null ? rootSprite : fighter2.effects[0];
                }

                // The budget decreases once per command, whatever its length.
                executeCommand(currentChar);
                budget--;
                continue;
            }

            // 'Q' ends this frame's work, and the next run resumes just after it.
            ++scriptPosition;
            // The frame counter advances only when the last active sprite was in slot 0. The last
            // command's choice of sprite therefore matters.
            if (fighter1 != null && activeSprite.slotIndex == 0) {
                fighter1.frameCount++;
            }

            // Hit effects are checked once per frame, after all movement commands.
            if (activeFighter != null) {
                spawnHitEffect(scriptSprite);
            }

            // A pending wait becomes the active one at the end of the frame.
            if (scriptSprite.pendingZeroTimer > 0.0F) {
                scriptSprite.zeroTimer = scriptSprite.pendingZeroTimer;
                scriptSprite.pendingZeroTimer = 0.0F;
            }
            break;
        }

        // An exhausted budget reports the script and restarts it from 0.
        if (budget <= 0) {
            GameLoader.showError("Script Too Complex:" + sprite.spriteName + "" + scriptPosition + "\r\n" + scriptText);
            scriptPosition = 0;
        }

        // Saves where the next frame resumes.
        scriptSprite.levelB = scriptPosition;
        activeSprite = null;
        scriptSprite = null;
        otherSprite = null;
    }


    /**
     * '(' counts as an operator so that readIdentifier ends function-style conditions such as
     * "keydown(" on it.
     */
    static final boolean isOperator(char ch) {
        return ch == '>' || ch == '=' || ch == '<' || ch == '(';
    }


    // Finds "::label " in the active sprite's scripts, then in the other sprite's.
    static final int resolveLabel(String label) {
        // Labels are stored as "::name " in script strings, and the trailing space keeps "::go"
        // from matching "::goal".
        String key = "::" + label + " ";
        // Searches the active sprite's owner first, then the counterpart's. A label found at index
        // 40 with a five-character key gives 45.
        int position = findLabel(key, activeSprite);
        if (position < 0) {
            position = findLabel(key, otherSprite);
        }

        // On a miss, foundLabel is emptied and -1 is returned, so callers switching to foundLabel
        // get an empty script.
        if (position < 0) {
            foundLabel = "";
            GameLoader.showError("GLOBAL LABEL NOT FOUND: " + label);
            position = -1;
        }

        return position;
    }

}
