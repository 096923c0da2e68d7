/*
 * An empty class in the json package; it declares no members.
 */
package com.rennovo.xyyd.bean.json

class ManageCardBean
