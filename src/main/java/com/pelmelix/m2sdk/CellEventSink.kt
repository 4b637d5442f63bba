package com.pelmelix.m2sdk

/** What receives the telephony callbacks of one subscription. */
interface CellEventSink
