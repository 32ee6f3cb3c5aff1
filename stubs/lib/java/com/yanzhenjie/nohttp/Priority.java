// Stand-in for NoHttp (com.yanzhenjie.nohttp): request priority. Requests run synchronously, so it orders nothing.
package com.yanzhenjie.nohttp;

public enum Priority {
    DEFAULT
}
