# Called by the pom with every AAR on the class path: unpacks their classes into target/classes,
# packs the app's and the AARs' resources into target/app.apk (the apk Robolectric reads), compiles
# the R classes and builds the native agent stand-in onto the tests' library path.
set -e
t=target
mkdir -p $t/classes $t/aar $t/gen $t/jni $t/test-classes/com/android/tools
S= P=
for a; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither <id name=".."/> nor android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
    S="$S -S $d/res"
    [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt p -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/gen --extra-packages "${P#:}"
javac -nowarn -d $t/classes src/main/java/app/obvarel/R.java $(find $t/gen -name R.java ! -path '*/app/obvarel/*')
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/agent.c -o $t/jni/libobvarel_agent.so
