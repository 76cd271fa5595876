/*
 * Stand-in for an e-passport chip, for tests: a Robolectric shadow of IsoDep that answers the reader as an ICAO 9303
 * chip with Basic Access Control and 3DES secure messaging, holding the EF.DG1 and EF.SOD of [PassportChip.document].
 */
package com.norrilin.stubs

import android.nfc.tech.IsoDep

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

import net.sf.scuba.smartcards.CommandAPDU

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** EF.DG1 of [mrz], and EF.SOD signed with a new key pair and self-signed document signing certificate */
class PassportDocument(val mrz: MRZInfo) {
    val dg1: ByteArray = DG1File(mrz).encoded
    val sod: ByteArray

    init {
        val keys = KeyPairGenerator.getInstance("RSA").generateKeyPair()
        val name = X500Name("CN=Document Signer")
        // The document signing certificate is self-signed and lasts one day, whereas a real
        // passport's is issued by its country's CSCA.
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86400000), name, keys.public)
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
        // An SOD lists two data groups at least: DG1 and an empty EF.DG2 (tag 75), which this chip does not hold
        val hashes = mapOf(1 to dg1, 2 to byteArrayOf(0x75, 0)).mapValues { MessageDigest.getInstance("SHA-256").digest(it.value) }
        sod = SODFile("SHA-256", "SHA256withRSA", hashes, keys.private, certificate).encoded
    }
}

@Implements(IsoDep::class)
class PassportChip : ShadowIsoDep() {
    companion object {
        lateinit var document: PassportDocument
    }

    private val ok = byteArrayOf(0x90.toByte(), 0)
    private val challenge = ByteArray(8)
    private lateinit var encKey: SecretKey
    private lateinit var macKey: SecretKey
    private var ssc = 0L
    private var file = ByteArray(0)

    /**
     * Unlike Android's IsoDep, whose transceive throws IllegalStateException until connect() is
     * called, this shadow answers whether or not the tag is connected.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        val command = CommandAPDU(data)
        return when {
            command.cla == 0x0C -> secureMessaging(command)
            // Any plain SELECT gets 9000 here whatever it names, whereas an ICAO chip answers an
            // unknown applet or file with an error status.
            command.ins == 0xA4 -> ok
            command.ins == 0x84 -> SecureRandom().nextBytes(challenge).let { challenge + ok }
            command.ins == 0x82 -> externalAuthenticate(command.data)
            else -> byteArrayOf(0x6D, 0)
        }
    }

    /** Mutual authentication with the keys of the document's MRZ; sets the session keys and send sequence counter */
    private fun externalAuthenticate(data: ByteArray): ByteArray {
        val mrz = document.mrz
        val seed = Util.computeKeySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, "SHA-1", true)
        val basicEncKey = Util.deriveKey(seed, Util.ENC_MODE)
        val basicMacKey = Util.deriveKey(seed, Util.MAC_MODE)
        val cryptogram = data.copyOf(32)
        val reader = des(Cipher.DECRYPT_MODE, basicEncKey, cryptogram)
        if (!mac(basicMacKey, cryptogram).contentEquals(data.copyOfRange(32, 40)) || !reader.copyOfRange(8, 16).contentEquals(challenge)) {
            return byteArrayOf(0x63, 0)
        }
        val chipKey = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val answer = des(Cipher.ENCRYPT_MODE, basicEncKey, challenge + reader.copyOf(8) + chipKey)
        val sessionSeed = ByteArray(16) { (reader[16 + it].toInt() xor chipKey[it].toInt()).toByte() }
        encKey = Util.deriveKey(sessionSeed, Util.ENC_MODE)
        macKey = Util.deriveKey(sessionSeed, Util.MAC_MODE)
        ssc = ByteBuffer.wrap(challenge.copyOfRange(4, 8) + reader.copyOfRange(4, 8)).long
        return answer + mac(basicMacKey, answer) + ok
    }

    /** SELECT of EF.DG1 or EF.SOD and READ BINARY, MACs checked and answers encrypted and MACed */
    private fun secureMessaging(command: CommandAPDU): ByteArray {
        val data = command.data
        val header = Util.pad(command.bytes.copyOf(4), 8)
        if (!mac(macKey, counter() + header + data.copyOf(data.size - 10)).contentEquals(data.copyOfRange(data.size - 8, data.size))) {
            return byteArrayOf(0x69, 0x88.toByte())
        }
        var answer = ByteArray(0)
        if (command.ins == 0xA4) {
            val fid = ByteBuffer.wrap(Util.unpad(des(Cipher.DECRYPT_MODE, encKey, data.copyOfRange(3, 2 + data[1])))).short
            file = mapOf(PassportService.EF_DG1 to document.dg1, PassportService.EF_SOD to document.sod)[fid] ?: return byteArrayOf(0x6A, 0x82.toByte())
        } else {
            val offset = command.p1 * 256 + command.p2
            answer = file.copyOfRange(minOf(offset, file.size), minOf(offset + (data[2].toInt() and 0xFF).let { if (it == 0) 256 else it }, file.size))
        }
        var body = byteArrayOf(0x99.toByte(), 2) + ok
        if (answer.isNotEmpty()) {
            val encrypted = byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, encKey, Util.pad(answer, 8))
            val length = if (encrypted.size < 128) byteArrayOf(encrypted.size.toByte()) else byteArrayOf(0x81.toByte(), encrypted.size.toByte())
            body = byteArrayOf(0x87.toByte()) + length + encrypted + body
        }
        return body + byteArrayOf(0x8E.toByte(), 8) + mac(macKey, counter() + body) + ok
    }

    private fun counter() = ByteBuffer.allocate(8).putLong(++ssc).array()

    private fun mac(key: SecretKey, data: ByteArray) = Util.getMac("ISO9797Alg3WithISO7816-4Padding", key).doFinal(data)

    private fun des(mode: Int, key: SecretKey, data: ByteArray) = Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)
}
