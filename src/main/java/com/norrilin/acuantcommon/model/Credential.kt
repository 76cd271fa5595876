package com.norrilin.acuantcommon.model

/**
 * The basic-auth account and the URL of the Ozone service
 */
class Credential(val username: String, val password: String, val ozoneEndpoint: String)
