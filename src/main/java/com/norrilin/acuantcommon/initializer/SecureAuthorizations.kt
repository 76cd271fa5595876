package com.norrilin.acuantcommon.initializer

/**
 * The licence grants that the SDK's initializer hands to the readers
 */
class SecureAuthorizations(val chipExtract: Boolean, val ozoneAuth: Boolean)
