// Stand-in for the Five ad SDK's ad states.
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED, LOADED, CLOSED, ERROR
}
