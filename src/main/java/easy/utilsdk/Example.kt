package easy.utilsdk

import java.io.IOException

/** Runs each UtilSdk call against the server args[0], shortening the urls after it */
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
