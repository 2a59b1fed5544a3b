/*
 * Holds a keybinding of one to three steps, each a key or mouse code with required Ctrl, Shift and
 * Alt flags, together with a snapshot of its defaults, and decides when the binding fires. Two
 * detection paths share sequenceProgress and waitingSinceMs. Polling (isJustPressed, pollPassive)
 * reads GLFW state on every call and turns held state into down edges through wasDown. Event
 * matching (matchesKeyPressed, matchesMouseClicked) checks each key or click as it arrives. A
 * sequence advances one step per match and fires only on its last step, and a gap longer than the
 * timeout starts it over. Mouse buttons share the int space with keys, and -1 marks an empty step.
 */
package com.zenridor.mannequin.client.config;

import com.zenridor.mannequin.client.InputHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/**
 * Configurable keybind with optional sequence activation support.
 */
@Environment(EnvType.CLIENT)
public class ModKeybind {
    public static final int MAX_SEQUENCE_LENGTH = 3;

    /**
     * Sits just below the base, so isMouseButtonCode counts it as mouse while decodeMouseButton
     * returns -1 for it.
     */
    private static final int ANY_MOUSE_BUTTON_CODE = 9999;
    /**
     * Mouse codes are this base plus the GLFW button index, e.g. the right button (1) becomes
     * 10001; GLFW key codes stay far below it.
     */
    private static final int MOUSE_BUTTON_CODE_BASE = 10000;
    // Maximum delay between two steps of a sequence.
    private static final long SEQUENCE_TIMEOUT_MS = 400L;

    private final String id;
    private final String displayName;
    private final String context;

    /**
     * Per-step configuration indexed 0 to 2; setStep forces the modifiers of an empty (-1) step to
     * false.
     */
    private final int[] keyCodes = new int[MAX_SEQUENCE_LENGTH];
    private final boolean[] ctrl = new boolean[MAX_SEQUENCE_LENGTH];
    private final boolean[] shift = new boolean[MAX_SEQUENCE_LENGTH];
    private final boolean[] alt = new boolean[MAX_SEQUENCE_LENGTH];

    /**
     * Snapshot taken once in the constructor; resetToDefault restores it and isDefault compares
     * against it.
     */
    private final int[] defaultKeyCodes = new int[MAX_SEQUENCE_LENGTH];
    private final boolean[] defaultCtrl = new boolean[MAX_SEQUENCE_LENGTH];
    private final boolean[] defaultShift = new boolean[MAX_SEQUENCE_LENGTH];
    private final boolean[] defaultAlt = new boolean[MAX_SEQUENCE_LENGTH];

    /**
     * Whether each step's input, with matching modifiers, was down at the previous poll; this lets
     * a held key yield one edge, not one per poll.
     */
    private final boolean[] wasDown = new boolean[MAX_SEQUENCE_LENGTH];
    /**
     * Index of the next step a sequence expects, with 0 meaning idle; waitingSinceMs is when the
     * previous step was accepted.
     */
    private int sequenceProgress = 0;
    private long waitingSinceMs = 0L;

    public ModKeybind(String id, String displayName, String context, int keyCode, boolean ctrl, boolean shift, boolean alt) {
        this(id, displayName, context, keyCode, ctrl, shift, alt,
                -1, false, false, false,
                -1, false, false, false);
    }

    public ModKeybind(String id, String displayName, String context, int keyCode, boolean ctrl, boolean shift, boolean alt,
                      int secondKeyCode, boolean secondCtrl, boolean secondShift, boolean secondAlt) {
        this(id, displayName, context, keyCode, ctrl, shift, alt,
                secondKeyCode, secondCtrl, secondShift, secondAlt,
                -1, false, false, false);
    }

    public ModKeybind(String id, String displayName, String context, int keyCode, boolean ctrl, boolean shift, boolean alt,
                      int secondKeyCode, boolean secondCtrl, boolean secondShift, boolean secondAlt,
                      int thirdKeyCode, boolean thirdCtrl, boolean thirdShift, boolean thirdAlt) {
        this.id = id;
        this.displayName = displayName;
        this.context = context;
        // The configured steps are snapshotted as defaults before any edge state exists.
        setStep(0, keyCode, ctrl, shift, alt);
        setStep(1, secondKeyCode, secondCtrl, secondShift, secondAlt);
        setStep(2, thirdKeyCode, thirdCtrl, thirdShift, thirdAlt);
        copyCurrentToDefaults();
        resetEdgeState();
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContext() {
        return context;
    }

    public int getKeyCode() {
        return getStepKeyCode(0);
    }

    public boolean requiresCtrl() {
        return requiresStepCtrl(0);
    }

    public boolean requiresShift() {
        return requiresStepShift(0);
    }

    public boolean requiresAlt() {
        return requiresStepAlt(0);
    }

    public int getSecondKeyCode() {
        return getStepKeyCode(1);
    }

    public boolean requiresSecondCtrl() {
        return requiresStepCtrl(1);
    }

    public boolean requiresSecondShift() {
        return requiresStepShift(1);
    }

    public boolean requiresSecondAlt() {
        return requiresStepAlt(1);
    }

    public int getThirdKeyCode() {
        return getStepKeyCode(2);
    }

    public boolean requiresThirdCtrl() {
        return requiresStepCtrl(2);
    }

    public boolean requiresThirdShift() {
        return requiresStepShift(2);
    }

    public boolean requiresThirdAlt() {
        return requiresStepAlt(2);
    }

    /**
     * Counts leading non-empty steps and stops at the first -1, so for codes {K, -1, L} the length
     * is 1 and L is never used.
     */
    public int getSequenceLength() {
        int count = 0;
        while (count < MAX_SEQUENCE_LENGTH && keyCodes[count] != -1) {
            count++;
        }
        return count;
    }

    /**
     * An out-of-range index reads like an empty step: -1 and no modifiers.
     */
    public int getStepKeyCode(int index) {
        return index >= 0 && index < MAX_SEQUENCE_LENGTH ? keyCodes[index] : -1;
    }

    public boolean requiresStepCtrl(int index) {
        return index >= 0 && index < MAX_SEQUENCE_LENGTH && ctrl[index];
    }

    public boolean requiresStepShift(int index) {
        return index >= 0 && index < MAX_SEQUENCE_LENGTH && shift[index];
    }

    public boolean requiresStepAlt(int index) {
        return index >= 0 && index < MAX_SEQUENCE_LENGTH && alt[index];
    }

    public boolean hasSecondInput() {
        return getSequenceLength() >= 2;
    }

    public boolean hasThirdInput() {
        return getSequenceLength() >= 3;
    }

    public static long getSequenceTimeoutMs() {
        return SEQUENCE_TIMEOUT_MS;
    }

    public static int mouseButtonCode(int button) {
        // A negative button is clamped to 0, so it maps to the left button code 10000.
        return MOUSE_BUTTON_CODE_BASE + Math.max(0, button);
    }

    public static int mouseAnyButtonCode() {
        return ANY_MOUSE_BUTTON_CODE;
    }

    public static boolean isMouseButtonCode(int code) {
        return code == ANY_MOUSE_BUTTON_CODE || code >= MOUSE_BUTTON_CODE_BASE;
    }

    public static int decodeMouseButton(int code) {
        return code >= MOUSE_BUTTON_CODE_BASE ? code - MOUSE_BUTTON_CODE_BASE : -1;
    }

    public boolean isMouseBinding() {
        return isMouseButtonCode(getKeyCode());
    }

    public boolean isPressed(long window) {
        // Only single-step bindings have a held state; sequences always report false here.
        if (getSequenceLength() != 1) {
            return false;
        }

        // Held bindings require the exact modifier set.
        if (!isInputDown(window, getKeyCode())) {
            return false;
        }

        return modifiersMatchExact(0);
    }

    public boolean isJustPressed(long window) {
        return processPolledActivation(window, false);
    }

    public boolean isJustPressedAllowExtraModifiers(long window) {
        return processPolledActivation(window, true);
    }

    /**
     * Looks at the first step only and ignores modifiers and sequence length.
     */
    public boolean isKeyDown(long window) {
        if (getKeyCode() == -1) {
            return false;
        }
        return isInputDown(window, getKeyCode());
    }

    public boolean matchesKeyPressed(int keyCode, int modifiers) {
        // A key event whose code falls in the mouse range is rejected, so it cannot satisfy a
        // mouse step.
        if (isMouseButtonCode(keyCode)) {
            return false;
        }

        return processInputEvent(keyCode, modifiers, false);
    }

    public boolean matchesMouseClicked(int button, int modifiers) {
        return processInputEvent(mouseButtonCode(button), modifiers, true);
    }

    public boolean isActiveForMouseClick(long window, int button) {
        // For a single keyboard binding, a click counts when that binding is held at the moment of
        // the click; otherwise the click is matched as an event with the live modifier state.
        if (getSequenceLength() == 1 && !isMouseBinding()) {
            return isPressed(window);
        }

        return processInputEvent(mouseButtonCode(button), currentModifiers(), true);
    }

    /**
     * Refreshes wasDown and sequence progress without reporting activation, so a completed
     * sequence is consumed silently and its return value dropped.
     */
    public void pollPassive(long window) {
        expireSequenceIfNeeded();

        int length = getSequenceLength();
        if (length == 0) {
            resetEdgeState();
            return;
        }

        if (length == 1) {
            // Single-step mouse bindings are always recorded as not down in this path.
            wasDown[0] = !isMouseButtonCode(getKeyCode())
                    && isInputDown(window, getKeyCode())
                    && modifiersMatchExact(0);
            clearStepStatesFrom(1);
            return;
        }

        // Multi-step bindings advance on fresh key-down edges only, never on held state.
        boolean[] edges = new boolean[length];
        for (int i = 0; i < length; i++) {
            // Mouse steps never yield an edge here, so a sequence needs polling through
            // processPolledActivation or events to pass a mouse step.
            if (isMouseButtonCode(getStepKeyCode(i))) {
                wasDown[i] = false;
                edges[i] = false;
            } else {
                edges[i] = pollInputEdge(window, i, false);
            }
        }

        // Unused trailing slots keep no stale down state.
        clearStepStatesFrom(length);
        // The step the sequence expects is tried first; otherwise a fresh first-step edge restarts
        // it. For A then B, an edge on B at progress 1 completes it.
        if (sequenceProgress > 0 && sequenceProgress < length && edges[sequenceProgress]) {
            acceptStep(sequenceProgress, length);
            return;
        }

        if (edges[0]) {
            acceptStep(0, length);
        }
    }

    /**
     * Clears every down flag and any half-entered sequence.
     */
    public void resetEdgeState() {
        for (int i = 0; i < MAX_SEQUENCE_LENGTH; i++) {
            wasDown[i] = false;
        }
        resetSequenceProgress();
    }

    public void setBinding(int keyCode, boolean ctrl, boolean shift, boolean alt) {
        setBinding(keyCode, ctrl, shift, alt, -1, false, false, false, -1, false, false, false);
    }

    public void setBinding(int keyCode, boolean ctrl, boolean shift, boolean alt,
                           int secondKeyCode, boolean secondCtrl, boolean secondShift, boolean secondAlt) {
        setBinding(keyCode, ctrl, shift, alt,
                secondKeyCode, secondCtrl, secondShift, secondAlt,
                -1, false, false, false);
    }

    public void setBinding(int keyCode, boolean ctrl, boolean shift, boolean alt,
                           int secondKeyCode, boolean secondCtrl, boolean secondShift, boolean secondAlt,
                           int thirdKeyCode, boolean thirdCtrl, boolean thirdShift, boolean thirdAlt) {
        setStep(0, keyCode, ctrl, shift, alt);
        setStep(1, secondKeyCode, secondCtrl, secondShift, secondAlt);
        setStep(2, thirdKeyCode, thirdCtrl, thirdShift, thirdAlt);
        // Normalizing and resetting edge state keep down flags and progress recorded for the old
        // keys from carrying into the new binding.
        normalizeTrailingSteps();
        resetEdgeState();
    }

    public void resetToDefault() {
        for (int i = 0; i < MAX_SEQUENCE_LENGTH; i++) {
            keyCodes[i] = defaultKeyCodes[i];
            ctrl[i] = defaultCtrl[i];
            shift[i] = defaultShift[i];
            alt[i] = defaultAlt[i];
        }
        resetEdgeState();
    }

    public boolean isDefault() {
        // Compares the raw arrays slot by slot, including any slots after an empty step.
        for (int i = 0; i < MAX_SEQUENCE_LENGTH; i++) {
            if (keyCodes[i] != defaultKeyCodes[i]
                    || ctrl[i] != defaultCtrl[i]
                    || shift[i] != defaultShift[i]
                    || alt[i] != defaultAlt[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameBinding(ModKeybind other) {
        if (other == null) {
            return false;
        }

        for (int i = 0; i < MAX_SEQUENCE_LENGTH; i++) {
            if (getStepKeyCode(i) != other.getStepKeyCode(i)
                    || requiresStepCtrl(i) != other.requiresStepCtrl(i)
                    || requiresStepShift(i) != other.requiresStepShift(i)
                    || requiresStepAlt(i) != other.requiresStepAlt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only for a shorter, non-empty binding whose steps all match the start of the other. For
     * example, Ctrl+K is a strict prefix of Ctrl+K then L, but not of itself.
     */
    public boolean isStrictPrefixOf(ModKeybind other) {
        if (other == null) {
            return false;
        }

        int length = getSequenceLength();
        int otherLength = other.getSequenceLength();
        if (length == 0 || length >= otherLength) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (getStepKeyCode(i) != other.getStepKeyCode(i)
                    || requiresStepCtrl(i) != other.requiresStepCtrl(i)
                    || requiresStepShift(i) != other.requiresStepShift(i)
                    || requiresStepAlt(i) != other.requiresStepAlt(i)) {
                return false;
            }
        }

        return true;
    }

    public String getDisplayString() {
        int length = getSequenceLength();
        if (length == 0) {
            return "None";
        }

        StringBuilder sb = new StringBuilder();
        // Steps are joined with "+", so Ctrl+K followed by L displays as "Ctrl+K+L".
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append("+");
            }
            sb.append(formatStep(i));
        }
        return sb.toString();
    }

    public static String formatBindingStep(int keyCode, boolean ctrl, boolean shift, boolean alt) {
        if (keyCode == -1) {
            return "None";
        }

        StringBuilder sb = new StringBuilder();
        if (ctrl) {
            sb.append("Ctrl+");
        }
        if (shift) {
            sb.append("Shift+");
        }
        if (alt) {
            sb.append("Alt+");
        }
        sb.append(getKeyName(keyCode));
        return sb.toString();
    }

    public static String getKeyName(int keyCode) {
        // Checked before the mouse branch, since decodeMouseButton gives -1 for this code, which
        // would otherwise display as "Mouse 0".
        if (keyCode == ANY_MOUSE_BUTTON_CODE) {
            return "Click";
        }
        if (isMouseButtonCode(keyCode)) {
            return switch (decodeMouseButton(keyCode)) {
                case 0 -> "LMB";
                case 1 -> "RMB";
                case 2 -> "MMB";
                // Buttons past the middle one are shown one-based, e.g. button 3 as "Mouse 4".
                default -> "Mouse " + (decodeMouseButton(keyCode) + 1);
            };
        }

        // GLFW returns a layout-dependent name for printable keys and null for others, which then
        // fall through to the fixed names below.
        String name = GLFW.glfwGetKeyName(keyCode, 0);
        if (name != null) {
            return name.toUpperCase();
        }

        return switch (keyCode) {
            case GLFW.GLFW_KEY_SPACE -> "Space";
            case GLFW.GLFW_KEY_ESCAPE -> "Esc";
            case GLFW.GLFW_KEY_ENTER -> "Enter";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
            case GLFW.GLFW_KEY_INSERT -> "Insert";
            case GLFW.GLFW_KEY_DELETE -> "Delete";
            case GLFW.GLFW_KEY_RIGHT -> "Right";
            case GLFW.GLFW_KEY_LEFT -> "Left";
            case GLFW.GLFW_KEY_DOWN -> "Down";
            case GLFW.GLFW_KEY_UP -> "Up";
            case GLFW.GLFW_KEY_PAGE_UP -> "Page Up";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "Page Down";
            case GLFW.GLFW_KEY_HOME -> "Home";
            case GLFW.GLFW_KEY_END -> "End";
            case GLFW.GLFW_KEY_F1 -> "F1";
            case GLFW.GLFW_KEY_F2 -> "F2";
            case GLFW.GLFW_KEY_F3 -> "F3";
            case GLFW.GLFW_KEY_F4 -> "F4";
            case GLFW.GLFW_KEY_F5 -> "F5";
            case GLFW.GLFW_KEY_F6 -> "F6";
            case GLFW.GLFW_KEY_F7 -> "F7";
            case GLFW.GLFW_KEY_F8 -> "F8";
            case GLFW.GLFW_KEY_F9 -> "F9";
            case GLFW.GLFW_KEY_F10 -> "F10";
            case GLFW.GLFW_KEY_F11 -> "F11";
            case GLFW.GLFW_KEY_F12 -> "F12";
            case GLFW.GLFW_KEY_NUM_LOCK -> "Num Lock";
            case GLFW.GLFW_KEY_KP_ENTER -> "KP Enter";
            default -> "Key " + keyCode;
        };
    }

    private boolean processPolledActivation(long window, boolean allowExtraModifiers) {
        int length = getSequenceLength();
        if (length == 0) {
            resetEdgeState();
            return false;
        }

        // Single-step bindings take the held check and turn it into an edge; the sequence timeout
        // does not apply to them.
        if (length == 1) {
            boolean down = allowExtraModifiers ? isPressedAllowExtraModifiers(window) : isPressed(window);
            // Only the up-to-down transition fires: a key held over three polls gives true, false,
            // false.
            boolean result = down && !wasDown[0];
            wasDown[0] = down;
            clearStepStatesFrom(1);
            return result;
        }

        expireSequenceIfNeeded();

        boolean[] edges = new boolean[length];
        for (int i = 0; i < length; i++) {
            // Every step's edge is polled each call, even steps not yet expected, so their wasDown
            // stays current and a key held since earlier cannot advance the sequence.
            edges[i] = pollInputEdge(window, i, allowExtraModifiers);
        }

        clearStepStatesFrom(length);
        if (sequenceProgress > 0 && sequenceProgress < length && edges[sequenceProgress]) {
            return acceptStep(sequenceProgress, length);
        }

        if (edges[0]) {
            return acceptStep(0, length);
        }

        return false;
    }

    /**
     * Events always use exact modifier matching. The expected step is tried first, then a restart
     * from step 0, and otherwise progress is dropped.
     */
    private boolean processInputEvent(int eventCode, int modifiers, boolean mouseEvent) {
        int length = getSequenceLength();
        if (length == 0) {
            return false;
        }

        expireSequenceIfNeeded();

        if (sequenceProgress > 0
                && sequenceProgress < length
                && matchesConfiguredInput(sequenceProgress, eventCode, modifiers, mouseEvent, false)) {
            return acceptStep(sequenceProgress, length);
        }

        if (matchesConfiguredInput(0, eventCode, modifiers, mouseEvent, false)) {
            return acceptStep(0, length);
        }

        // A lone modifier press does not reset progress, so pressing Ctrl between the steps of
        // Ctrl+K then Ctrl+L keeps the sequence alive; any unmatched mouse event resets it.
        if (sequenceProgress > 0 && (mouseEvent || !isModifierKey(eventCode))) {
            resetSequenceProgress();
        }
        return false;
    }

    static boolean isModifierKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL
                || keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT
                || keyCode == GLFW.GLFW_KEY_LEFT_ALT || keyCode == GLFW.GLFW_KEY_RIGHT_ALT;
    }

    /**
     * Returns true only when the last step is accepted. With three steps, step 0 sets progress to
     * 1, step 1 sets it to 2, and step 2 resets progress and returns true.
     */
    private boolean acceptStep(int stepIndex, int length) {
        if (stepIndex + 1 >= length) {
            resetSequenceProgress();
            return true;
        }

        sequenceProgress = stepIndex + 1;
        waitingSinceMs = System.currentTimeMillis();
        return false;
    }

    private boolean pollInputEdge(long window, int stepIndex, boolean allowExtraModifiers) {
        int code = getStepKeyCode(stepIndex);
        // An empty step can never be down, and its flag is cleared.
        if (code == -1) {
            wasDown[stepIndex] = false;
            return false;
        }

        boolean down = isInputDown(window, code) && modifiersMatch(stepIndex, allowExtraModifiers);
        boolean edge = down && !wasDown[stepIndex];
        wasDown[stepIndex] = down;
        return edge;
    }

    private boolean isPressedAllowExtraModifiers(long window) {
        if (getSequenceLength() != 1 || getKeyCode() == -1) {
            return false;
        }

        if (!isInputDown(window, getKeyCode())) {
            return false;
        }

        return requiredModifiersHeld(0);
    }

    private boolean matchesConfiguredInput(int stepIndex, int eventCode, int modifiers, boolean mouseEvent,
                                           boolean allowExtraModifiers) {
        int configuredCode = getStepKeyCode(stepIndex);
        if (configuredCode == -1) {
            return false;
        }

        // The any-button code matches any mouse event regardless of button number.
        if (configuredCode == ANY_MOUSE_BUTTON_CODE) {
            if (!mouseEvent) {
                return false;
            }
        } else if (configuredCode != eventCode) {
            return false;
        }

        // Keeps a key event from matching a mouse step, or a mouse event a key step, even when the
        // numbers coincide.
        if (mouseEvent != isMouseButtonCode(configuredCode)) {
            return false;
        }

        // Modifiers come from the GLFW modifier bit field passed with the event, not from live
        // state.
        boolean ctrlDown = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shiftDown = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean altDown = (modifiers & GLFW.GLFW_MOD_ALT) != 0;

        if (allowExtraModifiers) {
            if (requiresStepCtrl(stepIndex) && !ctrlDown) {
                return false;
            }
            if (requiresStepShift(stepIndex) && !shiftDown) {
                return false;
            }
            if (requiresStepAlt(stepIndex) && !altDown) {
                return false;
            }
            return true;
        }

        // Exact matching means a held Ctrl+Shift+K does not fire a binding for Ctrl+K alone.
        return requiresStepCtrl(stepIndex) == ctrlDown
                && requiresStepShift(stepIndex) == shiftDown
                && requiresStepAlt(stepIndex) == altDown;
    }

    private boolean modifiersMatch(int stepIndex, boolean allowExtraModifiers) {
        return allowExtraModifiers ? requiredModifiersHeld(stepIndex) : modifiersMatchExact(stepIndex);
    }

    private boolean modifiersMatchExact(int stepIndex) {
        // Reads live modifier state through InputHelper, since polled paths have no event
        // modifiers.
        boolean ctrlHeld = InputHelper.hasControlDown();
        boolean shiftHeld = InputHelper.hasShiftDown();
        boolean altHeld = InputHelper.hasAltDown();

        return requiresStepCtrl(stepIndex) == ctrlHeld
                && requiresStepShift(stepIndex) == shiftHeld
                && requiresStepAlt(stepIndex) == altHeld;
    }

    /**
     * Only required modifiers are checked, so extra held ones are allowed.
     */
    private boolean requiredModifiersHeld(int stepIndex) {
        boolean ctrlHeld = InputHelper.hasControlDown();
        boolean shiftHeld = InputHelper.hasShiftDown();
        boolean altHeld = InputHelper.hasAltDown();

        if (requiresStepCtrl(stepIndex) && !ctrlHeld) {
            return false;
        }
        if (requiresStepShift(stepIndex) && !shiftHeld) {
            return false;
        }
        if (requiresStepAlt(stepIndex) && !altHeld) {
            return false;
        }

        return true;
    }

    private boolean isInputDown(long window, int keyCode) {
        if (keyCode == ANY_MOUSE_BUTTON_CODE) {
            // Buttons 0 to 7 cover the GLFW mouse button range.
            for (int button = 0; button <= 7; button++) {
                if (GLFW.glfwGetMouseButton(window, button) == GLFW.GLFW_PRESS) {
                    return true;
                }
            }
            return false;
        }

        if (isMouseButtonCode(keyCode)) {
            return GLFW.glfwGetMouseButton(window, decodeMouseButton(keyCode)) == GLFW.GLFW_PRESS;
        }

        return GLFW.glfwGetKey(window, keyCode) == GLFW.GLFW_PRESS;
    }

    /**
     * Packs live modifier state into GLFW modifier bits, so polled clicks can reuse event
     * matching.
     */
    private int currentModifiers() {
        int modifiers = 0;
        if (InputHelper.hasControlDown()) {
            modifiers |= GLFW.GLFW_MOD_CONTROL;
        }
        if (InputHelper.hasShiftDown()) {
            modifiers |= GLFW.GLFW_MOD_SHIFT;
        }
        if (InputHelper.hasAltDown()) {
            modifiers |= GLFW.GLFW_MOD_ALT;
        }
        return modifiers;
    }

    private void expireSequenceIfNeeded() {
        if (sequenceProgress <= 0) {
            return;
        }

        // Strictly greater than the limit: a step 400 ms after the previous one still counts, but
        // one 401 ms after does not.
        if (System.currentTimeMillis() - waitingSinceMs > SEQUENCE_TIMEOUT_MS) {
            resetSequenceProgress();
        }
    }

    private void resetSequenceProgress() {
        sequenceProgress = 0;
        waitingSinceMs = 0L;
    }

    private void setStep(int index, int keyCode, boolean ctrl, boolean shift, boolean alt) {
        keyCodes[index] = keyCode;
        // An empty step cannot carry modifiers, which keeps comparisons and display consistent.
        this.ctrl[index] = keyCode != -1 && ctrl;
        this.shift[index] = keyCode != -1 && shift;
        this.alt[index] = keyCode != -1 && alt;
    }

    private void copyCurrentToDefaults() {
        for (int i = 0; i < MAX_SEQUENCE_LENGTH; i++) {
            defaultKeyCodes[i] = keyCodes[i];
            defaultCtrl[i] = ctrl[i];
            defaultShift[i] = shift[i];
            defaultAlt[i] = alt[i];
        }
    }

    private void normalizeTrailingSteps() {
        // Everything after the first empty step is cleared, e.g. {K, -1, L} becomes {K, -1, -1}.
        for (int i = 1; i < MAX_SEQUENCE_LENGTH; i++) {
            if (keyCodes[i - 1] == -1) {
                clearStepsFrom(i);
                return;
            }
        }
    }

    private void clearStepsFrom(int startIndex) {
        for (int i = startIndex; i < MAX_SEQUENCE_LENGTH; i++) {
            keyCodes[i] = -1;
            ctrl[i] = false;
            shift[i] = false;
            alt[i] = false;
        }
    }

    private void clearStepStatesFrom(int startIndex) {
        for (int i = startIndex; i < MAX_SEQUENCE_LENGTH; i++) {
            wasDown[i] = false;
        }
    }

    private String formatStep(int index) {
        return formatBindingStep(getStepKeyCode(index), requiresStepCtrl(index), requiresStepShift(index), requiresStepAlt(index));
    }
}
