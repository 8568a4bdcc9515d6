onNativeMessage = function (name, data, code) {};
