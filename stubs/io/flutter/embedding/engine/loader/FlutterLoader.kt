// Stand-in for the Flutter engine's FlutterLoader: maps a Flutter asset path to its key in the app's assets.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
