// Stand-in for the Fast Android Networking library: request priority (kept; OkHttp runs requests in arrival order).
package com.androidnetworking.b;

public enum e_2 { LOW, MEDIUM, HIGH, IMMEDIATE }
