package eu.wellevex.sdklite.video.contract.dto.domain;

/**
 * Part of a detection event; the SDK reads none of its fields.
 */
public class Quad {
}
