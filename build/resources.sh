#!/usr/bin/env bash
# Links the Android resources with Debian's aapt2: the AARs' res/ and src/main/res into the R classes
# (target/generated-sources/r) and a resource apk that Robolectric reads (test_config.properties).
# The committed androidx/core/R.java and com/velnelia/cgad/R.java keep their ids through --stable-ids.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
work="$target/aapt"
mkdir -p "$aars" "$work" "$target/classes" "$target/test-aars/classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

for aar in "$target"/aar-files/*.aar; do
    name="$(basename "$aar" .aar)"
    [ -d "$aars/$name" ] || unzip -qo "$aar" -d "$aars/$name"
done

extra=com.hhcoco.wangliang.mylibrary
links=()
for dir in "$aars"/*/; do
    name="$(basename "$dir")"
    if [ -f "$dir/classes.jar" ] && [ ! -f "$work/$name.unzipped" ]; then
        out="$target/classes"
        [ "$name" = monitor ] && out="$target/test-aars/classes"
        unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        touch "$work/$name.unzipped"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f "$work/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$work/$name.zip"
        links+=(-R "$work/$name.zip")
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        case "$pkg" in androidx.core|com.velnelia.cgad|"") ;; *) extra="$extra:$pkg" ;; esac
    fi
done

rm -f "$work/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"

# One stable id per field of the committed R classes.
awk '
    /static final class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    type != "styleable" && /public static final int [A-Za-z0-9_]+ *= *-?[0-9]+;/ {
        match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
        match($0, /= *-?[0-9]+/); id = substr($0, RSTART, RLENGTH); gsub(/[= ]/, "", id)
        if (type == "style") gsub(/_/, ".", name)
        printf "com.lanvilia.alone:%s/%s = 0x%08x\n", type, name, id + 0
    }' "$root/src/main/java/androidx/core/R.java" "$root/src/main/java/com/velnelia/cgad/R.java" \
    | sort -u > "$work/stable-ids.txt"

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$root/src/main/AndroidManifest.xml" \
    "${links[@]}" -R "$work/app.zip" --auto-add-overlay \
    --stable-ids "$work/stable-ids.txt" \
    --java "$target/generated-sources/r" --extra-packages "$extra" \
    "${assets[@]}" -o "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.lanvilia.alone
PROPS
