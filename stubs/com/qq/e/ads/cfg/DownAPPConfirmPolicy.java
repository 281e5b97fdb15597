package com.qq.e.ads.cfg;

/** Stand-in for the GDT (优量汇) SDK's download confirmation policy (see VideoOption). */
public enum DownAPPConfirmPolicy {
    NOConfirm
}
