/*
 * Groups message texts into two string-to-string maps, one for errors and one for notifications,
 * with Lombok accessors, both constructors and value equality.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response.compose;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
@AllArgsConstructor
@NoArgsConstructor
public class MessagesDictionary {
    private Map<String, String> errors;
    private Map<String, String> notifications;
}
