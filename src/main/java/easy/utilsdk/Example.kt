package easy.utilsdk

import java.io.IOException

/** main(baseUrl, url...): runs each UtilSdk call against that server */
fun main(args: Array<String>) {
    UtilSdk.setBaseUrl(args[0])
    for (url in args.drop(1)) {
        try {
            println("$url -> ${UtilSdk.createShortLink(url)}")
        } catch (e: IOException) {
            println("'$url' -> IOException: ${e.message}")
        }
    }
    println(UtilSdk.getServerInfo())
    println(UtilSdk.clearCache())
}
