#!/usr/bin/env bash
# Builds (and runs the tests of) the project in a build directory of its own, with the named parts
# of the pom's "not yet in the build" excludes taken in:  build/try-part.sh [-t] PART [PART...]
# -t runs the tests too; MVN_ARGS adds Maven arguments (for example -Dtest=SomeTest).
# A part joins the build for real when its <exclude> and <out.PART.N> lines are deleted from pom.xml.
set -e
cd "$(dirname "$0")/.."
goal=compile; [ "$1" = -t ] && { goal=test; shift; }
defs=(); for part in "$@"; do
  for n in $(grep -o "<out\.$part\.[0-9]*>" pom.xml | sed 's/[<>]//g'); do defs+=("-D$n=__none__"); done
done
dir=${BUILD_DIR:-/tmp/build-$(echo "$@" | tr ' ' '-')}
exec mvn -B -q $goal -DbuildDir="$dir" "${defs[@]}" $MVN_ARGS
