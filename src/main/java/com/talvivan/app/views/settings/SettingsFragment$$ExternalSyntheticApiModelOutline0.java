package com.talvivan.app.views.settings;
