package common.util.file.paths;

public class FilePaths {

    /** The path of name in folder; folder already ends with "/". */
    public static String join(String folder, String name) {
        return folder + name;
    }
}
