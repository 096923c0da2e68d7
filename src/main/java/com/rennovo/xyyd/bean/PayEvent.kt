/*
 * An empty class with no members; it carries no data at all.
 */
package com.rennovo.xyyd.bean

class PayEvent
