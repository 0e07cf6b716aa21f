/*
 * Body of an error report POST. Gson writes it as an "error" object (code and message) next to an
 * "environment" object describing the device.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response;

import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.ErrorReportDetail;
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.UserEnvironment;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ErrorReported {
    private final ErrorReportDetail error;
    private final UserEnvironment environment;
}
