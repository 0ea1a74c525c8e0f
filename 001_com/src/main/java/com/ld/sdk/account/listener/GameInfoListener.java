/*
 * Callback receiving one GameInfoBean with a game's details.
 */
package com.ld.sdk.account.listener;

import com.ld.sdk.account.api.result.GameInfoBean;

public interface GameInfoListener {
    void listener(GameInfoBean bean);
}
