/*
 * Stand-in for the Ozone authentication service, for tests: an HTTP server on 127.0.0.1 that accepts one basic-auth
 * account and answers whether a passport's EF.DG1 and EF.SOD are authentic.
 */
package com.norrilin.stubs

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64

import net.sf.scuba.tlv.TLVInputStream

import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.jmrtd.lds.SODFile
import org.json.JSONObject

class OzoneServer(username: String, password: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint = "http://127.0.0.1:${server.address.port}/authenticate"

    init {
        val authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        server.createContext("/authenticate") { exchange ->
            if (exchange.requestHeaders.getFirst("Authorization") != authorization) {
                exchange.sendResponseHeaders(401, -1)
            } else {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val answer = JSONObject().put("authenticated", isAuthentic(Base64.getDecoder().decode(body.getString("dg1")), Base64.getDecoder().decode(body.getString("sod"))))
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(answer.toString().toByteArray())
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** DG1's hash is the SOD's hash of data group 1, and the SOD's signature verifies with its certificate */
    private fun isAuthentic(dg1: ByteArray, sod: ByteArray): Boolean {
        val sodFile = SODFile(sod.inputStream())
        val signer = CMSSignedData(TLVInputStream(sod.inputStream()).run { readTag(); readLength(); readValue() }).signerInfos.signers.first()
        return MessageDigest.getInstance(sodFile.digestAlgorithm).digest(dg1).contentEquals(sodFile.dataGroupHashes[1])
            && signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(sodFile.docSigningCertificate))
    }
}
