/*
 * An empty class that declares no fields, extra constructors or methods.
 */
package com.rennovo.xyyd.bean

class LimitPswd
