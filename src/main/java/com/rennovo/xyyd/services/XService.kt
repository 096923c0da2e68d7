/*
 * Subclasses JCommonService without adding or overriding any member.
 */
package com.rennovo.xyyd.services

import cn.jpush.android.service.JCommonService

class XService : JCommonService() {
}
