package tech.belteria.kp

// Sort key: first component of a training row's order.
internal object TrainingOrderFirst : (Long) -> Comparable<*> {
    /**
     * Builds the whole order on every call and keeps only its first component.
     */
    override fun invoke(row: Long) = row.buildTrainingRowsOrder().first
}
