package com.torneren.app.workout
