/*
 * Code and message of a reported error; fail() sends the ReportError name as its code.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response.compose;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ErrorReportDetail {
    private String code;
    private String message;
}
