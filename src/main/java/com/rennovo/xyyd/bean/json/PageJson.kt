/*
 * A plain class of uid with page and pageSize, and no other filter.
 */
package com.rennovo.xyyd.bean.json

class PageJson(var uid: Int, var page: Int, var pageSize: Int)
