#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes in target/classes, and compiles src/main/res with the libraries'
# res into target/resources.ap_ (read by Robolectric) and the libraries' R classes.
# $1: the framework-res.apk of Debian's android-framework-res.
set -e
framework=$1
cd "$(dirname "$0")"
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res="" packages=""
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    case $name in com.android.support.*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt does not know the <id name=.../> tag of newer libraries
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res $res -I "$framework" --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_
# The committed R.java stands for the app's own resources
rm target/generated-sources/r/com/miteza/webapp/R.java
