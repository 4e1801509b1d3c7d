// Platform stand-in: multilingual texts; answers the text given.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Gives back the default text and ignores key and project; the platform resolves the key to
     * the current language's text.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
