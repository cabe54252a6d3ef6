document.title = greeting("world");
