package eu.wellevex.stomp.dto;

/**
 * Stand-in (STOMP library, see eu.wellevex.stomp.Stomp): a frame header.
 */
public class StompHeader {
    private final String key;
    private final String value;

    public StompHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
