package tech.belteria.kp

// Sort key: second component of a training row's order.
internal object TrainingOrderSecond : (Long) -> Comparable<*> {
    /**
     * Builds the whole order on every call and keeps only its second component.
     */
    override fun invoke(row: Long) = row.buildTrainingRowsOrder().second
}
