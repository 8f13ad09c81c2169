/*
 * Immutable record of stage start and completion times. Each method returns a changed copy, and
 * recording a stage again overwrites its earlier time.
 */
package unnamed

// Times are milliseconds since the session start.
data class StageTimeline(
    val started: Map<FlowStage, Long> = emptyMap(),
    val completed: Map<FlowStage, Long> = emptyMap(),
    val finishedAt: Long? = null
) {
    fun begin(stage: FlowStage, atMs: Long): StageTimeline = copy(started = started + (stage to atMs))

    fun complete(stage: FlowStage, atMs: Long): StageTimeline = copy(completed = completed + (stage to atMs))

    fun finish(atMs: Long): StageTimeline = copy(finishedAt = atMs)
}
