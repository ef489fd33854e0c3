package com.zalsarex.plugin

/** The questions the channel answers, wired from whatever has them.
 *
 * A path it does not know is refused.
 */
class ChannelAnswers(
    private val ownerPrint: () -> OwnerPrintAnswer?,
    /** The events ahead of the moment asked. */
    private val eventsAhead: (nowMs: Long) -> List<EventTimes>,
) {

    /**
     * Paths are compared as whole lists, so only a one-segment path naming a known answer is
     * served. Deeper paths are refused.
     */
    fun answer(path: List<String>, nowMs: Long): ChannelAnswer = when (path) {
        listOf(AppChannel.OWNER_PRINT) -> ChannelAnswer(
            OwnerPrintAnswer.COLUMNS,
            // no owner print answers with no rows.
            listOfNotNull(ownerPrint()?.cells()),
        )

        // The window is measured from nowMs, the moment of the asking.
        listOf(AppChannel.EVENTS_AHEAD) -> ChannelAnswer(
            EventTimes.COLUMNS,
            eventsAhead(nowMs).map(EventTimes::cells),
        )

        else -> throw IllegalArgumentException("unknown path: /" + path.joinToString("/"))
    }
}
