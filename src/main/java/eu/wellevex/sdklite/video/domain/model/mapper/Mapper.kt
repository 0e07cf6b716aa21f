package eu.wellevex.sdklite.video.domain.model.mapper

abstract class Mapper<M, E> {
    abstract fun map(model: M): E

    /**
     * Mappers that only go one way keep this default.
     */
    open fun inverseMap(model: E): M = throw UnsupportedOperationException("${javaClass.simpleName} maps one way only")
}
