package com.briravio.chipper.ui
