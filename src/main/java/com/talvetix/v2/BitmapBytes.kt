package com.talvetix.v2
