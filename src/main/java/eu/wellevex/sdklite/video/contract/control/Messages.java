package eu.wellevex.sdklite.video.contract.control;

import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.MessagesDictionary;

import java.util.Map;

/**
 * The SDK's texts in the session's language, as the server's settings give them.
 */
public class Messages {
    private static MessagesDictionary dictionary;

    public static void load(Map<String, MessagesDictionary> messages, String language) {
        dictionary = messages == null || language == null ? null : messages.get(language);
    }

    /**
     * The error text for the key, or the key itself when the settings have none.
     */
    public static String getErrorMessage(String key) {
        Map<String, String> errors = dictionary == null ? null : dictionary.getErrors();
        return errors != null && errors.containsKey(key) ? errors.get(key) : key;
    }
}
