package org.lwjgl.util.tinyfd;

import java.util.ArrayDeque;
import java.util.Deque;
import org.lwjgl.PointerBuffer;

/**
 * Test double for LWJGL's native file dialogs (on the test class path ahead of the real one): a
 * test answers the next dialog with the path a user would pick; a dialog with no answer queued is
 * cancelled (null), as when the user closes it. Only the dialogs the mod opens are here.
 */
public final class TinyFileDialogs {
    private static final Deque<String> ANSWERS = new ArrayDeque<>();

    private TinyFileDialogs() {
    }

    /** The path the next dialog returns. */
    public static void answerNext(String path) {
        ANSWERS.add(path);
    }

    private static String open() {
        return ANSWERS.poll();
    }

    public static String tinyfd_openFileDialog(CharSequence title, CharSequence defaultPathAndFile, PointerBuffer filterPatterns,
                                               CharSequence singleFilterDescription, boolean allowMultipleSelects) {
        return open();
    }

    public static String tinyfd_saveFileDialog(CharSequence title, CharSequence defaultPathAndFile, PointerBuffer filterPatterns,
                                               CharSequence singleFilterDescription) {
        return open();
    }

    public static String tinyfd_selectFolderDialog(CharSequence title, CharSequence defaultPath) {
        return open();
    }
}
