/*
 * Declares an empty repository class with no members, parameters or supertype.
 */
package com.pelmelix.m2sdk.business.repositories

class DeviceRepository
