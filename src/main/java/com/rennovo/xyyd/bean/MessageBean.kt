/*
 * A data class of a message's id, title, content and create_time text.
 */
package com.rennovo.xyyd.bean

data class MessageBean(var message_id: Int, var title: String, var content: String, var create_time: String)
