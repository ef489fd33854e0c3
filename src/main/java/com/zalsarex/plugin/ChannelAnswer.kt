package com.zalsarex.plugin

/** The rows of one asking over the channel: column names, and the cells. */
class ChannelAnswer(
    val columns: Array<String>,
    val rows: List<Array<Any>>,
)
