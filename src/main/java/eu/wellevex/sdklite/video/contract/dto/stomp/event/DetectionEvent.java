/*
 * Reports one detection as an image size, a quad of coordinates and a Fitness value, with Lombok
 * accessors and both constructors.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import eu.wellevex.sdklite.video.contract.dto.domain.Fitness;
import eu.wellevex.sdklite.video.contract.dto.domain.Quad;
import eu.wellevex.sdklite.video.domain.model.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DetectionEvent {
    Size imageSize;
    Quad coordinates;
    Fitness fitness;
}
