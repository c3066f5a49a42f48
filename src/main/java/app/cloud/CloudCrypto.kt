/*
 * Encrypts and decrypts text with AES, keying it by the MD5 hash of the server URL, so decryption
 * needs the same server URL. Any exception yields an empty string, which callers cannot tell apart
 * from empty content.
 */
package app.cloud

import com.obtenor.paint.utils.AES
import com.obtenor.paint.utils.Utils

class CloudCrypto {
    companion object INSTANCE {
        fun encrypt(content: String, info: WebDavStorage.Presets.ServerInfo) : String {
            return try {
                AES.encrypt(content, Utils.getMD5(info.url))
            } catch (e: Exception) {
                ""
            }
        }

        fun decrypt(content: String, info: WebDavStorage.Presets.ServerInfo) : String {
            return try {
                AES.decrypt(content, Utils.getMD5(info.url))
            } catch (e: Exception) {
                ""
            }
        }
    }
}
