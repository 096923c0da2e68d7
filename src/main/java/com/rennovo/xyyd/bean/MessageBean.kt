package com.rennovo.xyyd.bean

data class MessageBean(var message_id: Int)
