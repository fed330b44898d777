#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources). Puts the classes of the AARs that Maven copied into
# target/aar (main) and target/aar-test (test only) on the class path, compiles src/main/res with
# the AARs' res into target/resources.ap_ (Debian's aapt 10), writes the R classes of the AARs' and
# the project's packages to target/generated-sources/aapt, and tells Robolectric where the apk and
# the manifest are. Ids stay those of the committed R classes: build/public_xml.py pins them.
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}"); G=$T/generated-sources/aapt; FW=/usr/share/android-framework-res/framework-res.apk
RES=$T/res-main
mkdir -p $G $T/classes $T/test-classes/com/android/tools
# 1. classes: main AARs into target/classes, test-only AARs into target/test-classes
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d $d ] && continue
  mkdir -p $d; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'; done
for a in $T/aar-test/*.aar; do [ -f $T/aar/${a##*/} ] && continue
  unzip -p $a classes.jar > $T/t.jar; unzip -qo $T/t.jar -d $T/test-classes -x 'META-INF/*'; done
# 2. aapt 10 reads no <id name=".."/> (aapt2 syntax): rewrite to <item type="id" .../>
args=(); pk=()
for d in $T/aar/*/; do d=${d%/}; [ -d $d/res ] || continue
  grep -rl '<id ' $d/res | xargs -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g'
  args+=(-S $d/res)
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
# the project's packages whose R the code reads (their committed R files are the other copy)
pk+=(eu.ralvara.app com.solmetor.lib_string_res com.solmetor.lib.proxy.common com.torlerel.lib.fleet)
# 3. android:lStar (API 31) is missing from Debian's framework-res (API 29): a tiny extra framework
#    package declares it under its real id
aapt package -f -x -M build/framework-extra/AndroidManifest.xml -S build/framework-extra/res -F $T/framework-extra.apk
# 4. the project's res, with values/public.xml pinning the committed ids of the names it defines
rm -rf $RES; mkdir -p $RES/values; [ -d src/main/res ] && cp -r src/main/res/. $RES/
rm -f $RES/values/public.xml
# the project's assets (DefaultConfig.xml) go into the apk too
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# the merged manifest, as manifest merging makes it: the installed app is BuildConfig's application
# id and version (${applicationId} filled in); the R classes stay in the manifest's own package
BC=src/main/java/com/solmetor/app/proxy/standalone/BuildConfig.java
bc() { sed -n "s/.* $1 = \"*\([^\";]*\)\"*;.*/\1/p" $BC; }
APPID=$(bc APPLICATION_ID); MF=$T/AndroidManifest.xml
RPK=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
sed -e "s/package=\"$RPK\"/package=\"$APPID\" android:versionCode=\"$(bc VERSION_CODE)\" android:versionName=\"$(bc VERSION_NAME)\"/" \
  -e "s/\${applicationId}/$APPID/g" src/main/AndroidManifest.xml > $MF
link() { aapt package -f -m --auto-add-overlay -M $MF --custom-package $RPK -S $RES "${args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -I $FW -I $T/framework-extra.apk -F $T/resources.ap_ -J "$1"; }
rm -rf $T/aapt-names; mkdir -p $T/aapt-names; link $T/aapt-names
python3 build/public_xml.py $T/aapt-names/com/solmetor/app/proxy/standalone/R.java src/main/java > $RES/values/public.xml
rm -rf $G; mkdir -p $G; link $G
# the pom keeps the committed R copies out by path (androidx/**, eu/ralvara/app/R.java, ...): move
# the generated R classes to paths of their own (javac does not tie a file's path to its package)
(cd $G && find . -name R.java | while read f; do d=_R/$(dirname ${f#./} | tr / .); mkdir -p $d; mv $f $d/; done)
# 5. Robolectric's binary resources: the apk and the manifest
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MF
P
