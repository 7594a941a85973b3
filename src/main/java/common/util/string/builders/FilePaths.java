package common.util.string.builders;

public class FilePaths {

    /** A StringBuilder that starts with the given text. */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
