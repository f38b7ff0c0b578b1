package com.zenvarel.instaboot;

/** Binder calls that InstabootManagerService offers other processes. */
interface IInstabootManager {
    boolean isEnable();
    boolean enable();
    boolean disable();
}
