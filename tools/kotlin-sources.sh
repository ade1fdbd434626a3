#!/bin/bash
# Until the open issues are done: links the app's sources into target/kotlin-src for the compiler,
# leaving out the first-commit files named as arguments (pom.xml's leave-out list).
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/kotlin-src
mkdir -p target/kotlin-src
for f in src/main/java/com/talvetix/v2/*.kt; do
    name=$(basename "$f")
    case " $* " in *" $name "*) continue ;; esac
    ln -s "$PWD/$f" "target/kotlin-src/$name"
done
