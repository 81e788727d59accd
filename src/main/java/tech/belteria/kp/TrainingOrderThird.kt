package tech.belteria.kp

// Sort key: third component of a training row's order.
internal object TrainingOrderThird : (Long) -> Comparable<*> {
    /**
     * Builds the whole order on every call and keeps only its third component.
     */
    override fun invoke(row: Long) = row.buildTrainingRowsOrder().third
}
