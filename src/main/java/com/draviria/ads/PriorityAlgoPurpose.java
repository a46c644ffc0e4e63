package com.draviria.ads;

/** States of the priority algorithm used to order the ad networks for a request. */

public enum PriorityAlgoPurpose {
    STATUS_QUO,
    OPTIMIZATION,
    POLLING,
    KDD_POLLING,
    KDD_OPTIMIZATION
}
